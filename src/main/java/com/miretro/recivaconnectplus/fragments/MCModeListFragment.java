/*
 * Builds the main menu as a sectioned list of headers and of titled entries with descriptions,
 * ending with an About entry that carries the app's version name. Taps are handled by list
 * position. Most create a fragment, sometimes with arguments, and pass it with a tag to the
 * hosting MCModeChangeActivity through switchContent. Others start a music player, open an app or
 * its store listing, or open a feedback dialog. The cases in onListItemClick therefore depend on
 * the order in which onActivityCreated adds items, and inserting or moving an entry shifts every
 * case after it.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miretro.minxcontrol.MCApplication;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.miretro.minxcontrol.objects.MCModeEntryItem;
import com.miretro.minxcontrol.objects.MCModeItem;
import com.miretro.minxcontrol.objects.MCModeListAdapter;
import com.miretro.minxcontrol.objects.MCModeSectionItem;
import com.zubhium.ZubhiumSDK;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MCModeListFragment extends ListFragment
{
	/**
	 * The order of items fixes the click positions: 0 section, 1 location, 2 genre, 3 search, 4
	 * section, 5 presets, 6 recent stations, 7 section, 8 music, 9 the entry that opens another
	 * app, 10 section, 11 devices, 12 power, 13 help, 14 about.
	 */
	ArrayList<MCModeItem> items = new ArrayList<>();
	private MCModeListAdapter m_adapter;
	private MCCommunicationManager manager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With a null root, the layout_ attributes on the inflated root view are not applied
		// against the container.
		return inflater.inflate(R.layout.mode_list_activity, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		manager = new MCCommunicationManager();

		items.add(new MCModeSectionItem(this.getString(R.string.internet_radio)));
		items.add(new MCModeEntryItem(this.getString(R.string.location), this.getString(R.string.location_find)));
		items.add(new MCModeEntryItem(this.getString(R.string.genre), this.getString(R.string.genre_find)));
		items.add(new MCModeEntryItem(this.getString(R.string.search), this.getString(R.string.search_find)));
		items.add(new MCModeSectionItem(this.getString(R.string.saved_stations)));
		items.add(new MCModeEntryItem(this.getString(R.string.system_presets), this.getString(R.string.preset_desc)));
		items.add(new MCModeEntryItem(this.getString(R.string.recent_stations), this.getString(R.string.recent_stations_desc)));
		items.add(new MCModeSectionItem(this.getString(R.string.useful)));
		items.add(new MCModeEntryItem(this.getString(R.string.music), this.getString(R.string.music_desc)));
		items.add(new MCModeEntryItem(this.getString(R.string.shazam), this.getString(R.string.shazam_desc)));
		items.add(new MCModeSectionItem(this.getString(R.string.settings)));
		items.add(new MCModeEntryItem(this.getString(R.string.devices), this.getString(R.string.devices_desc)));
		items.add(new MCModeEntryItem(this.getString(R.string.power), this.getString(R.string.power_desc)));
		items.add(new MCModeEntryItem(this.getString(R.string.help), this.getString(R.string.help_desc)));


		String versionName;
		try {
			// Reads the installed package's version name; if the lookup fails, the unknown_version
			// string is shown instead.
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = getString(R.string.unknown_version);
		}
		 // The About description joins about_app, the version label and the version name, the last
		 // two inside parentheses.
		 items.add(new MCModeEntryItem(this.getString(R.string.about), getString(R.string.about_app) + " (" + getString(R.string.version) + versionName + ")"));


		m_adapter = new MCModeListAdapter(getActivity(), items);
		this.setListAdapter(m_adapter);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		Fragment newContent;
        Bundle args = new Bundle();

        // Section headers sit at 0, 4, 7 and 10 and have no case, so tapping them does nothing.
        switch (position) {
            case 1: {
                newContent = presentDynamicMenu("locations", this.getString(R.string.location));
                switchFragment(newContent, "location");
                break;
            }
            case 2: {
                newContent = presentDynamicMenu("genres", this.getString(R.string.genre));
                switchFragment(newContent, "genres");
                break;
            }
            case 3: {
                newContent = new MCSearchFragment();
                switchFragment(newContent, "mc_search");
                break;
            }
            case 5: {
                // A preset fragment already held under its tag is reused rather than rebuilt. It
                // is switched to only when its user-visible hint is false; when the hint is true,
                // the tap does nothing.
                Fragment preset = this.getActivity().getSupportFragmentManager().findFragmentByTag("mc_preset");
                if (preset != null) {
                    if (!preset.getUserVisibleHint()) {
                        switchFragment(preset, "mc_preset");
                    }
                } else {
                    newContent = new MCPresetsFragment();
                    switchFragment(newContent, "mc_preset");
                }
                break;
            }
            case 6: {
                newContent = new MCFavouriteFragment();
                switchFragment(newContent, "mc_favourite");
                break;
            }
            case 8: {
                try {
                    // The constant is read by reflection, so a missing field throws at run time.
                    // Any exception here, including one from startActivity when nothing handles
                    // the action, moves on to the fallback below.
                    String action = (String) MediaStore.class.getDeclaredField("INTENT_ACTION_MUSIC_PLAYER").get(null);
                    Intent intent = new Intent(action);
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        // The fallback builds a main-selector intent for the music category, again
                        // through reflection; if that also throws, an error dialog is shown.
                        String category = (String) Intent.class.getDeclaredField("CATEGORY_APP_MUSIC").get(null);
                        Method method = Intent.class.getMethod("makeMainSelectorActivity", String.class, String.class);
                        Intent intent = (Intent) method.invoke(null, Intent.ACTION_MAIN, category);
                        startActivity(intent);
                    } catch (Exception e1) {
                        showLaunchMusicPlayerFailedDialog();
                    }
                }
                break;
            }
            case 9: {
            	// Launches the app with this package name, or its store page when it has no launch
            	// intent.
            	this.openAppOrStoreListing("com.shazam.android");
                break;
            }
            case 11: {
                // Devices and help both get an "options" flag set to true.
                args.putBoolean("options", true);
                newContent = new MCDisplayDevicesFragment();
                newContent.setArguments(args);
                switchFragment(newContent, "mc_devices");
                break;
            }
            case 12: {
                newContent = new MCAPDFragment();
                switchFragment(newContent, "mc_apd");
                break;
            }
            case 13: {
                args.putBoolean("options", true);
                newContent = new MCTutorialFragment();
                newContent.setArguments(args);
                switchFragment(newContent, "mc_tutorial");
                break;
            }
            case 14: {
                newContent = new LicenseFragment();
                switchFragment(newContent, "mc_license");
                break;
            }
            case 16: {
                // The feedback SDK instance is static on MCApplication and may be null, in which
                // case the tap does nothing.
                ZubhiumSDK sdk = MCApplication.sdk;

                if (sdk != null) {
                    sdk.openFeedbackDialog(getActivity());
                }
            }
        }
	}

	
	public void openAppOrStoreListing(String packageName)
    {
		PackageManager pm = this.getActivity().getPackageManager();
    	Intent intent = pm.getLaunchIntentForPackage(packageName);
    	
    	if (intent == null)
    	{
    		intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+packageName));
    		startActivity(intent);
    	} 
    	 else
    	 {
    		startActivity(intent);
    	 }        
    }

	/**
	 * Shown only when both music player intents fail; its single button just dismisses it.
	 */
	private void showLaunchMusicPlayerFailedDialog() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		alertDialogBuilder.setTitle(R.string.no_supported_music_player);
		alertDialogBuilder
		.setMessage(R.string.not_supported)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * The list is stored under "list", while "rm" is always "stationlist".
	 */
	public Fragment presentDynamicMenu(String list, String title)
	{ 
		Bundle details = new Bundle();
		Fragment newContent = new DynamicMenuFragment();
		details.putString("rm", "stationlist");
		details.putString("list", list);
		details.putString("title", title);
		newContent.setArguments(details);
		return newContent;
	}

	private void switchFragment(Fragment fragment, String name) {
		// Does nothing when the fragment has no activity or its host is not an
		// MCModeChangeActivity, so the tap is dropped.
		if(getActivity() != null)
		{
			if(getActivity() instanceof MCModeChangeActivity )
			{
				MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
				modeChangeActivity.switchContent(fragment, name);
			}
		}
	}
}
