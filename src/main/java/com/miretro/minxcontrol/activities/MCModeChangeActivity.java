/*
 * Hosts the main screen: a sliding side menu holding a mode list, and a content area that swaps
 * fragments and starts on the presets list. Fragment callbacks for station choice, preset saving,
 * device choice and now-playing land here. Station changes go out as local broadcasts, which this
 * activity's own two receivers pick up and copy into the communication manager. The manager
 * reconnects in onResume and disconnects in onStop. A feed post can wait in postMessage, surviving
 * recreation, until the social session opens, and a single MediaPlayer plays streams locally.
 */
package com.miretro.minxcontrol.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.miretro.minxcontrol.MCApplication;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.interfaces.MCIntegerResultListener;
import com.miretro.minxcontrol.objects.DatabaseHandler;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.miretro.minxcontrol.objects.MCStation;
import com.miretro.recivaconnectplus.fragments.DynamicMenuFragment;
import com.miretro.recivaconnectplus.fragments.FilteredDynamicMenuFragment;
import com.miretro.recivaconnectplus.fragments.MCDisplayDevicesFragment;
import com.miretro.recivaconnectplus.fragments.MCFavouriteFragment;
import com.miretro.recivaconnectplus.fragments.MCModeListFragment;
import com.miretro.recivaconnectplus.fragments.MCNowPlayingFragment;
import com.miretro.recivaconnectplus.fragments.MCPresetsFragment;
import com.miretro.recivaconnectplus.fragments.MCRegisterFragment;
import com.miretro.recivaconnectplus.fragments.MCSearchFragment;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.slidingmenu.lib.SlidingMenu;
import com.zubhium.ZubhiumSDK;

import java.io.IOException;

/**
 * Mode change activity
 */
public class MCModeChangeActivity extends MCCustomActivity implements 
DynamicMenuFragment.OnDynamicMenuFragmentListener, 
FilteredDynamicMenuFragment.OnFilteredDynamicMenuFragmentListener, 
MCDisplayDevicesFragment.OnDeviceSelected, 
MCSearchFragment.OnMCSearchListener, 
MCFavouriteFragment.OnMCFavouriteListener, 
MCNowPlayingFragment.OnMCNowPlayingFragmentListener, 
Session.StatusCallback,
MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The fragment currently shown in the content frame; saved and restored across recreation, and
     * used by switchContent to clear the old fragment's visible hint.
     */
    private Fragment mContent;
    DatabaseHandler db;
    ZubhiumSDK sdk;
    String name = null, caption = null, link = null, picture = null;
    /**
     * Feed-post parameters waiting for an open session; call() posts them when the session opens,
     * and facebookPost's completion listener sets this back to null on every outcome.
     */
    public Bundle postMessage = null;
    /**
     * At most one local player is kept; onPlayStreamLocally releases the previous one, and
     * onCompletion clears this field only when the finished player is the current one.
     */
    private MediaPlayer mediaPlayer;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result to the active session lets a login started from this activity
        // report back through call().
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
    /**
     * Copies the broadcast station's title, stream URI, MIME type and artwork URI into the
     * manager; it is reached from onStationSelected through the "set_station_event" broadcast.
     */
    private BroadcastReceiver setStationEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MCStation station = (MCStation)intent.getSerializableExtra("stationObject");
            Log.d("MCModeChangeActivity", "setStationEventReceiver here!");
            manager.setCurrentStationName(station.title);
            manager.setCurrentStationUri(station.stationUri);
            manager.setMimeType(station.mimeType);
            manager.setCurrentStationArtworkUri(station.stationArtworkUri);
        }
    };
    
    /**
     * Writes a station into the preset slot named by its preset string; an empty string skips the
     * station, and artwork is stored only when present.
     */
    private BroadcastReceiver saveStationToPresetEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MCStation station = (MCStation)intent.getSerializableExtra("stationObject");
            Log.d("MCCustomActivity", "saveStationToPresetEventReceiver here!");
            String preset = station.getPreset();
            if (!preset.isEmpty()) {
                // The preset string is used as the slot number, so "3" updates slot 3's name, URI
                // and artwork.
                int presetInt = Integer.parseInt(preset);
                manager.setPresetName(presetInt, station.title);
                manager.setPresetUri(presetInt, station.stationUri);
                if (station.stationArtworkUri != null) {
                    manager.setPresetArtworkUri(presetInt, station.stationArtworkUri);
                }
            }
        }
    };
    
    private MCCommunicationManager manager = new MCCommunicationManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both receivers are registered before any fragment exists, so broadcasts sent by
        // fragments created below are received.
        LocalBroadcastManager.getInstance(this).registerReceiver(setStationEventReceiver,
                new IntentFilter("set_station_event"));
        
        LocalBroadcastManager.getInstance(this).registerReceiver(saveStationToPresetEventReceiver,
                new IntentFilter("set_station_to_preset"));
        {
	        
	        SharedPreferences settings = getSharedPreferences("PRODUCT_REGISTERED", Context.MODE_PRIVATE);
	        if (settings != null)
	        {
	        	// Counts each creation of the activity, including recreation after a configuration
	        	// change.
	        	int count = settings.getInt("usageCount",0);
	            count++;
	            
	            SharedPreferences.Editor editor = settings.edit();
	            editor.putInt("usageCount",  count);
				editor.commit();
				
				boolean isRegistered = settings.getBoolean("isRegistered",false);
				if (isRegistered == false)
				{
					// Unregistered users are prompted when the count reaches 2 and at every
					// multiple of 5: counts 2, 5, 10, 15 and so on show the alert, while 3, 4, 6
					// to 9 do not.
					if (count % 5 == 0 || count == 2)
					{
						showRegistrationAlert();
					}
				}
	        }
        }
        db = new DatabaseHandler(this);
        
        sdk = MCApplication.sdk;
        if (sdk != null)
        	sdk.registerUpdateReceiver(this);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        setTitle("   Minx Air");
        setContentView(R.layout.content_frame);
        if (savedInstanceState != null)
        	{
        		// On recreation the saved fragment is put back under its own tag, so later lookups
        		// such as findFragmentByTag("mc_nowplaying") still find it.
        		mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent"); 
        		if (mContent != null)
        		{
        			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent, mContent.getTag()).commit();
        		}
        		// A post pending at onSaveInstanceState is rebuilt from the flat strings saved
        		// there. It can then be sent once the session reports it is open.
        		if (savedInstanceState.containsKey("name"))
        		{
        			postMessage = new Bundle();
        			postMessage.putString("name", savedInstanceState.getString("name"));
        			postMessage.putString("caption", savedInstanceState.getString("caption"));
        			postMessage.putString("link", savedInstanceState.getString("link"));
        			postMessage.putString("picture", savedInstanceState.getString("picture"));
        		}
        	}
        
        // With no restored fragment, the presets list is shown; it is not added to the back stack,
        // so it is the bottom screen.
        if (mContent == null)
		{
			mContent = new MCPresetsFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent, "mc_preset").commit();
		}
        
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MCModeListFragment()).commit();
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        // The reported volume is stored on the application object; a failed request leaves the
        // stored value unchanged.
        manager.getVolume(new MCIntegerResultListener() {
            
            @Override
            public void requestFailed() {
            }
            
            @Override
            public void didReturnIntegerResult(Integer result) {
            	app.currentVolume = result;
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MCModeChangeActivity", "onResume");
        // Paired with the disconnect in onStop: returning to the screen runs onResume again and
        // restores the device connection.
        manager.resumeLastConnection(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MCModeChangeActivity", "onPause");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MCModeChangeActivity", "onStop");
        manager.disconnectFromMinxDevice();
    }
    
    @Override
    protected void onDestroy() {
    	// The receivers are unregistered before super.onDestroy.
    	if (sdk != null)
    		sdk.unRegisterUpdateReceiver();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(setStationEventReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(saveStationToPresetEventReceiver);
    	super.onDestroy();
        Log.d("MCModeChangeActivity", "onDestroy");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	Log.d("MCModeChangeActivity", "onSaveInstanceState");
    	
    	if (mContent != null) 
    	{
			// The fragment manager stores a reference to mContent rather than the fragment itself,
			// which onCreate resolves with getFragment.
			getSupportFragmentManager().putFragment(outState, "mContent", mContent);
		}
    	
    	// The pending post is flattened into four string keys; onCreate takes the presence of
    	// "name" to mean a post was pending.
    	if (postMessage != null)
    	{
    		outState.putString("name", postMessage.getString("name"));
    		outState.putString("caption", postMessage.getString("caption"));
    		outState.putString("link", postMessage.getString("link"));
    		outState.putString("picture", postMessage.getString("picture"));
    	}
    	
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the content frame and adds the change to the back stack, so Back returns to the
     * previous fragment; the sliding menu is then closed to show the new content.
     */
    public void switchContent(Fragment fragment, String tag) 
    {
        if (mContent != null) {
			// since we are switching fragments directly
			// need to be sure we are reporting user_visible hint
			mContent.setUserVisibleHint(false);
		}
        
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(null).commit();
        getSlidingMenu().showAbove();
        // The new fragment is marked visible and becomes mContent, which the now-playing menu item
        // checks to avoid switching to a screen already shown.
        fragment.setUserVisibleHint(true);
        mContent = fragment;
    }
    
    public void removeFragmentFromActivity()
    {
    	// Only clears the reference; the fragment manager still holds the fragment, and
    	// onSaveInstanceState then saves nothing for it.
    	mContent = null;
    }

	@Override
	public void onStationSelected(MCStation station) 
	{
    	// The station is stored in the database first, then broadcast so setStationEventReceiver
    	// updates the manager's current station.
    	db.addStation(station);
    	
    	Intent i = new Intent("set_station_event");
        i.putExtra("stationObject", station);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	@Override
	public void onSaveStationToPreset(MCStation station) 
	{
		// No database write here: only the broadcast is sent, and saveStationToPresetEventReceiver
		// does the preset update.
		Intent i = new Intent("set_station_to_preset");
        i.putExtra("stationObject", station);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.action_bar, menu);
		// The bitrate item in the shared action-bar menu is hidden on this screen.
		menu.findItem(R.id.bitrate_button).setVisible(false);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
    	    case android.R.id.home:
    	    	// The home button opens or closes the sliding menu.
    	    	toggle();
    	    	break;
    	    case R.id.now_playing_button:
	        	// An existing now-playing fragment is reused: if its hint says it is already
	        	// visible nothing happens, otherwise it is switched in; a new one is created only
	        	// when none exists under that tag.
	        	Fragment fragment = getSupportFragmentManager().findFragmentByTag("mc_nowplaying");
	        	if (fragment != null)
				{
					if (!fragment.getUserVisibleHint())
						switchContent(fragment, "mc_nowplaying");
				}
				else
				{
	            	Fragment nowPlayingFragment = new MCNowPlayingFragment();
	            	switchContent(nowPlayingFragment, "mc_nowplaying");
				}
    	    	break;
	    	default:
    	}
	    
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void deviceSelected(String ip) 
	{
		// The address must be set before connecting, because connectToMinxDevice uses the
		// manager's stored address.
		manager.setIPAddress(ip);
		manager.connectToMinxDevice(new MCIntegerResultListener() {
			
			@Override
			public void requestFailed() 
			{
			}
			@Override
			public void didReturnIntegerResult(Integer result) {
				// Only a result of 1 opens the presets screen; other results and failures leave
				// the current screen in place.
				if (result == 1) {
					Fragment newFragment = new MCPresetsFragment();
					
					switchContent(newFragment, "mc_preset");
				}
			}
		});
	}
	
	private void showRegistrationAlert()
	{
	 	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		// set title
		alertDialogBuilder.setTitle(this.getString(R.string.registration_request));
		alertDialogBuilder.setMessage(this.getString(R.string.registration_request_message)).
		setPositiveButton(this.getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) 
			{
				Fragment newFragment = new MCRegisterFragment();
				switchContent(newFragment, "mc_register");
			}
		  }).
		setNeutralButton(this.getString(R.string.later),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		}).
		setNegativeButton(this.getString(R.string.no_thanks),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) 
			{
				// Choosing "no thanks" records the user as registered, which stops every later
				// prompt in onCreate.
				SharedPreferences settings = MCModeChangeActivity.this.getSharedPreferences("PRODUCT_REGISTERED", Context.MODE_PRIVATE);
				if (settings != null)
		        {
					SharedPreferences.Editor editor = settings.edit();
		            editor.putBoolean("isRegistered",  true);
					editor.commit();
		        }
			}
		});
		
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
	
	/**
	 * Shows a feed dialog for the given parameters on the active session; whether posted,
	 * cancelled or failed, the pending post is cleared so it is not sent again.
	 */
	public void facebookPost(Bundle params) 
	{
		WebDialog feedDialog = new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(),
                params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        postMessage = null;
                        if (error == null) 
                        {
                            final String postId = values.getString("post_id");
                            // Completing with no error but without a post id is treated the same
                            // as a cancel.
                            if (postId != null) 
                            {
                                Toast.makeText(MCModeChangeActivity.this.getApplicationContext(),
                                    R.string.posted_story, Toast.LENGTH_SHORT).show();
                            }
                            else 
                            {
                                Toast.makeText(MCModeChangeActivity.this.getApplicationContext(), 
                                    R.string.publish_cancelled, Toast.LENGTH_SHORT).show();
                            }
                        } 
                        else if (error instanceof FacebookOperationCanceledException) 
                        {
                            Toast.makeText(MCModeChangeActivity.this.getApplicationContext(), 
                                R.string.publish_cancelled, Toast.LENGTH_SHORT).show();
                        } 
                        else 
                        {
                            Toast.makeText(MCModeChangeActivity.this.getApplicationContext(), 
                                R.string.error_posting_story, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .build();
        feedDialog.show();
	}
	
	@Override
	public void call(Session session, SessionState state, Exception exception) 
	{
		Log.d("MCModeChangeActivity", "Rx Session callback");
		SessionState currentState = session.getState();
		Log.d("MCModeChangeActivity", "Session state is "+currentState.toString());
		// Any state change that leaves the session open sends the pending post; a closed or
		// opening session keeps it waiting.
		if (session.isOpened())
		{
			Log.d("MCModeChangeActivity", "Session callback is opened");
			if (postMessage != null)
			{
				facebookPost(postMessage);
			}
		}
	}

	@Override
	public void onSaveCurrentStationToPreset(int preset) 
	{
		// Unlike onSaveStationToPreset, this asks the manager to store whatever station is
		// currently playing in the given slot.
		manager.saveCurrentStationToPreset(preset);
	}

	@Override
	public void onPlayStreamLocally(String streamUrl) 
	{
		// The stream played before stops, and its player is released.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		
        // Setup runs in the order that MediaPlayer needs: data source and stream type, listeners,
        // then prepareAsync, and onPrepared starts playback once preparation finishes.
        Uri uri = Uri.parse(streamUrl);
        if (uri != null) 
        {
            mediaPlayer.reset();
            try 
            {
                mediaPlayer.setDataSource(this, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.prepareAsync();
            } 
            catch (IllegalArgumentException e) 
            {
                // Setup failures are only logged; no playback starts, and the player stays in
                // mediaPlayer until the next call replaces it.
                e.printStackTrace();
            } 
            catch (SecurityException e) 
            {
                e.printStackTrace();
            } 
            catch (IllegalStateException e) 
            {
                e.printStackTrace();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		mp.start();
		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Builds a log line naming the error type with its code and extra value, for example
		// "Server Died (100) " followed by the extra.
		StringBuilder sb = new StringBuilder();
        sb.append("Media Player Error: ");
        switch (what) 
        {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            sb.append("Not Valid for Progressive Playback");
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            sb.append("Server Died");
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            sb.append("Unknown");
            break;
        default:
            sb.append(" Non standard (");
            sb.append(what);
            sb.append(")");
        }
        sb.append(" (" + what + ") ");
        sb.append(extra);
        Log.e("MCCustomActivity", sb.toString());
        // Returning false tells MediaPlayer the error wasn't handled, so onCompletion is called
        // next and releases the player.
        return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) 
	{
		mp.release();
		// The identity check means a completion from an older player never clears a newer player
		// set later.
		if (mp == mediaPlayer)
			mediaPlayer = null;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) 
	{
		// Buffering progress is only logged, as a percentage from 0 to 100.
		Log.d("MCCustomActivity", "Buffering : " + percent + "%");
	}
}
