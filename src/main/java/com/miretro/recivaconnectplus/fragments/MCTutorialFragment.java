/*
 * Shows a step-by-step help tutorial in which Next and Back move a page index from WELCOME_PAGE to
 * DISMISS_PAGE, and updateTutorialView swaps in the title, text, image and controls for that page.
 * The video button opens the current videoPath in the YouTube standalone player and falls back to
 * a view intent. The dismiss button closes the tutorial through MCModeChangeActivity or
 * DeviceListActivity, chosen by the "options" argument. A toggle saves to preferences whether help
 * is displayed.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.DeviceListActivity;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

public class MCTutorialFragment extends Fragment
{	
	// Buttons
	Button backButton;
	Button nextButton;
	
	// Text
	TextView helpTitle;
	TextView helpTextBody;
	
	// Images
	ImageView helpImage;
	
	// image buttons
	ImageButton dismissButton;
	ImageButton videoButton;
	
	// toggle button
	ToggleButton dismissToggle;
	
	// pages in tutorial
	static final int WELCOME_PAGE = 0;
	static final int INTERNET_RADIO_PAGE = 1;
	static final int PRESETS_HELP_PAGE = 2;
	static final int SETTINGS_HELP_PAGE = 3;
	static final int OVERVIEW_HELP_PAGE = 4;
	static final int DISMISS_PAGE = 5;
	
	Fragment currentFragment = null;
	
	/**
	 * Stays within 0 to 5 because Next stops at DISMISS_PAGE and Back stops at WELCOME_PAGE, so
	 * the page constants must stay consecutive.
	 */
	int currentTutorialPage = WELCOME_PAGE;

	/**
	 * Video id handed to the player and appended to the watch address; updateTutorialView replaces
	 * it on the pages that show the video button.
	 */
	String videoPath = "EYogQ8q2I7M";
	
	Context currentContext = null;
	
	/**
	 * Read from the "options" argument at dismiss time and false when that argument is absent.
	 */
	Boolean fragmentOptions = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.help_frame, container, false);
		
		helpTitle = (TextView) v.findViewById(R.id.help_title);
		helpTextBody = (TextView) v.findViewById(R.id.help_text_body);
		helpImage = (ImageView) v.findViewById(R.id.help_image);
		
		nextButton = (Button) v.findViewById(R.id.tutorial_welcome_next);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Never moves past the last page, so the index always matches a case in
				// updateTutorialView.
				if (currentTutorialPage != DISMISS_PAGE)
				{
					currentTutorialPage++;
					updateTutorialView();
				}
			}
		});
		
		backButton = (Button) v.findViewById(R.id.tutorial_welcome_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentTutorialPage != WELCOME_PAGE)
				{
					currentTutorialPage--;
					updateTutorialView();
				}
			}
		});
		
		dismissButton = (ImageButton) v.findViewById(R.id.tutorial_dismiss_button);
		dismissButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Arguments must have been set when the fragment was created, since getArguments()
				// is used without a null check.
				fragmentOptions = getArguments().getBoolean("options", false);
				// dismiss the tutorial
				if (fragmentOptions)
				{
					if (getActivity() instanceof MCModeChangeActivity)
					{
						MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
						modeChangeActivity.toggle();
					}
				}
				else if (getActivity() instanceof DeviceListActivity)
				{
					DeviceListActivity deviceListActivity = (DeviceListActivity) getActivity();
					deviceListActivity.removeTutorialFragment();
				}
			}
		});
		
		videoButton = (ImageButton) v.findViewById(R.id.tutorial_video_button);
		videoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        // Starts at 0 ms, plays at once and uses lightbox mode.
		        Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), "YOUR_YOUTUBE_API_KEY", videoPath, 0, true, true);
		        try
		        {
		           startActivity(intent);
		        }
		        catch (Exception e)
		        {
		           // Any exception from starting the player, such as no activity to receive the
		           // intent, falls back to a view intent for the same video id.
		           startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoPath)));
		        }
			}
		});
		
		dismissToggle = (ToggleButton) v.findViewById(R.id.dismiss_toggle_button);
		dismissToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The checked state is saved at once as "displayHelp".
				SharedPreferences settings = getActivity().getSharedPreferences("ALWAYS_DISPLAY_HELP", Context.MODE_PRIVATE);
	             if (settings != null) {
	                 // return a Settings.Editor object for writing preferences
	                 SharedPreferences.Editor editor = settings.edit();
	                 editor.putBoolean("displayHelp", isChecked);
	                 editor.commit();
	            }
			}
		});
		
		// Reads the same file and key that the toggle listener writes.
		SharedPreferences helpSettings = getActivity().getSharedPreferences("ALWAYS_DISPLAY_HELP", Context.MODE_PRIVATE);
        if (helpSettings != null)
        {
          // load the value from preferences and set state appropriately
          // Defaults to checked when nothing is stored. The listener is already set, so this call
          // also writes the loaded value back.
          boolean displayHelp = helpSettings.getBoolean("displayHelp", true);
          dismissToggle.setChecked(displayHelp);
        }
        
		return v;
	}
	
	/**
	 * A message dialog whose single Ok button only closes it.
	 */
	private void showYouTubeFailedDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle("YouTube Failed to Launch");
		// set dialog message
			// Set the positive/yes button click listener
		alertDialogBuilder.setMessage("Either youTube is not installed or the version is too old to play this video. Please try updating youTube to the latest version.")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			// Click callback
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});
		// Show dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// display the dialog
		alertDialog.show();
	}
	
	/**
	 * Each case sets only some controls, so enabled and visibility states carry over from the page
	 * shown before. For example, DISMISS_PAGE disables Next, and going Back to OVERVIEW_HELP_PAGE
	 * turns it on again; the toggle is shown only on DISMISS_PAGE and hidden on the two pages
	 * before it.
	 */
	void updateTutorialView()
	{
		switch (currentTutorialPage)
		{
		case WELCOME_PAGE:
			helpTitle.setText(R.string.welcome_tutorial);
			helpTextBody.setText(R.string.tutorial_welcome_message);
			helpImage.setImageResource(R.drawable.welcome_image);
			backButton.setEnabled(false);
			nextButton.setEnabled(true);
			// Loaded from a string resource, so the video button plays this page's video.
			videoPath = getString(R.string.welcome_video_url);
			videoButton.setVisibility(View.VISIBLE);
			break;
			
		case INTERNET_RADIO_PAGE:
			helpTitle.setText(R.string.internet_radio);
			helpTextBody.setText(R.string.tutorial_ir_message);
			helpImage.setImageResource(R.drawable.loupe);
			// Back is enabled on the first page after the welcome page and stays enabled on later
			// pages, since none of them resets it.
			backButton.setEnabled(true);
			videoButton.setVisibility(View.INVISIBLE);
			break;

		case PRESETS_HELP_PAGE:
			helpTitle.setText(R.string.presets);
			helpTextBody.setText(R.string.tutorial_preset_text);
			helpImage.setImageResource(R.drawable.presets);
			videoButton.setVisibility(View.INVISIBLE);
			break;
			
		case SETTINGS_HELP_PAGE:
			helpTitle.setText(R.string.settings);
			helpTextBody.setText(R.string.tutorial_settings);
			helpImage.setImageResource(R.drawable.options);
			videoButton.setVisibility(View.INVISIBLE);
			dismissToggle.setVisibility(View.INVISIBLE);
			break;
			
		case OVERVIEW_HELP_PAGE:
			helpTitle.setText(R.string.overview);
			helpTextBody.setText(R.string.tutorial_overview);
			helpImage.setImageResource(R.drawable.minx_logo);
			nextButton.setEnabled(true);
			videoPath = getString(R.string.overview_video_url);
			videoButton.setVisibility(View.VISIBLE);
			dismissToggle.setVisibility(View.INVISIBLE);
			break;
		
		case DISMISS_PAGE:
			helpTitle.setText(R.string.finally_string);
			helpTextBody.setText(R.string.dismiss_message);
			helpImage.setImageResource(R.drawable.minx_logo);
			// Next is disabled here to match the click handler, which stops at DISMISS_PAGE.
			nextButton.setEnabled(false);
			videoButton.setVisibility(View.INVISIBLE);
			// The only place the toggle is made visible, so the help choice is offered on the
			// final page.
			dismissToggle.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		Log.w("MCTutorialFragment", "onDetach");
		// Lets MCModeChangeActivity drop its hold on this fragment as it leaves.
		if (getActivity() != null && getActivity() instanceof MCModeChangeActivity)
		{
			MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
			modeChangeActivity.removeFragmentFromActivity();
			
		}
	}
}
