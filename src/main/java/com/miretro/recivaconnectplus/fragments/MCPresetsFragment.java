/*
 * Shows the device's presets in a grid: a tap selects a preset on the device, and a long press
 * saves the current station into one. Each preset's artwork URI and name are requested by index
 * through the manager. The replies are stripped of trailing NULs, stored in the static maps and in
 * the adapter's url and title arrays, and then the grid is redrawn. A local broadcast named
 * refreshPresets requests them all again. The grid, adapter, manager and maps are static, so all
 * instances share them and the most recently created fragment's values win.
 */
package com.miretro.recivaconnectplus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.miretro.minxcontrol.ImageAdapter;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.interfaces.MCStringPresetResultListener;
import com.miretro.minxcontrol.objects.MCCommunicationManager;

import java.io.UnsupportedEncodingException;

public class MCPresetsFragment extends Fragment
{

	LocalBroadcastManager mBroadcastManager;
	static GridView gridView;
	static ImageAdapter gridViewPresetAdapter;
    /**
     * 11 presets in portrait and 10 otherwise; this bounds both the first fetch and each refresh.
     */
    int numOfPresets;
    private static MCCommunicationManager manager;

    /**
     * Keyed by the preset index from each reply; null is stored when a reply is unusable.
     */
    static SparseArray<String> presetArtworkURIs = new SparseArray<String>();
    static SparseArray<String> presetNames = new SparseArray<String>();


	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Registered here and unregistered in onDestroy, so the receiver lasts for the fragment's
		// whole life, not just while its view exists.
		mBroadcastManager.registerReceiver(refreshFragmentReceiver, new IntentFilter("refreshPresets"));
		// Created before onCreateView, which hands it to the grid; fetch replies write into its
		// arrays.
		gridViewPresetAdapter = new ImageAdapter(getActivity().getApplicationContext());
	}

	@Override
	public void onDestroy()
	{
		mBroadcastManager.unregisterReceiver(refreshFragmentReceiver);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{

        manager = new MCCommunicationManager();
        int orientation = getResources().getConfiguration().orientation;
		
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			numOfPresets = 11;
		}
		 else
		 {
			 numOfPresets = 10;
		 }

		View v = inflater.inflate(R.layout.preset_port_fragment, container, false);
		gridView = (GridView) v.findViewById(R.id.gridview_port);
	    ViewTreeObserver vto = gridView.getViewTreeObserver(); 
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	    {
	        @Override
	        public void onGlobalLayout()
	        {
	        	// GridView.getNumColumns exists only from API 11, so older versions pass -1 to the
	        	// adapter.
	        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
	        	{
	        		gridViewPresetAdapter.setNumberOfColumns(-1);
	        	}
	        	else
	        	{
	        		gridViewPresetAdapter.setNumberOfColumns(gridView.getNumColumns());
	        	}
	        }
	    });
	    
		gridView.setAdapter(gridViewPresetAdapter);

		/** Tapping a preset tunes to it */
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				int newPos = position;

                // Maps grid cells to preset indexes. With 3 columns, cell 10 gives preset 9; with
                // 4 columns, cells 9 and 10 give 8 and 9. Other cells keep their number, and
                // before API 11 nothing is remapped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    if (gridView.getNumColumns() == 3 && position == 10)
                    {
                        newPos--;
                    }

                    if (gridView.getNumColumns() == 4 && (position == 9 || position == 10))
                    {
                        newPos--;
                    }
                }
				manager.setCurrentPreset(newPos);
				
				// Preset numbers are shown starting from 1, so index 0 appears as 1.
				String toastMessage = getString(R.string.connecting_to_preset) + " " + (newPos+1);
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),toastMessage, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();								
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {

                // Same cell-to-preset mapping as the tap handler, so both must change together.
                int newPos = position;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    if (gridView.getNumColumns() == 3 && position == 10)
                    {
                        newPos--;
                    }

                    if (gridView.getNumColumns() == 4 && (position == 9 || position == 10))
                    {
                        newPos--;
                    }
                }

                // After saving, a 500 ms vibration confirms it, and only that slot is fetched
                // again to show its new artwork and name.
                manager.saveCurrentStationToPreset(newPos);
                Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
                getPresetInfoWithIndex(newPos);

                // Returning true consumes the long press, so releasing the touch delivers no item
                // click.
                return true;
            }

		});
			
		// Each index sends two requests, one for artwork and one for the name, answered
		// asynchronously.
		for (int i = 0; i < numOfPresets; i ++)
		{
			getPresetInfoWithIndex(i);
		}
		
		return v;
	}
	
	
	public void refreshFragment()
	{
		Log.d("MCPresetsFragment","refreshing view");
		// Skipped while no view has been created; otherwise every slot is fetched again and the
		// grid redrawn.
		if (gridView != null)
		{
			for (int i = 0; i < numOfPresets; i ++)
			{
				getPresetInfoWithIndex(i);
			}
			
			gridView.invalidateViews();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// gridView is set in onCreateView, which runs before onStart.
		gridView.invalidateViews();
	}

	@Override
	public void onSaveInstanceState( Bundle bundle )
	{
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Static, so it uses the shared manager; each reply writes to whichever adapter and grid are
	 * current when it arrives.
	 */
	private static void getPresetInfoWithIndex(final int index) {
		
		manager.getPresetArtworkUri(index, new MCStringPresetResultListener() {

			@Override
			public void requestFailed() {
                Log.d("MCStringPresetResultListener", "requestFailed Error");
			}

			@Override
			public void didReturnStringResultForPreset(Integer preset,
					String result) {
				
				String s = removeTrailingZeros(result);
				
				presetArtworkURIs.put(preset, s);
				
				// The preset number from the reply indexes the adapter array directly, so it must
				// be within the array's length.
				gridViewPresetAdapter.urls[preset] = s;
				
				gridView.invalidateViews();
			}
		});
		
		manager.getPresetName(index, new MCStringPresetResultListener()
		{

			@Override
			public void requestFailed() { }

			@Override
			public void didReturnStringResultForPreset(Integer preset, String result) {
				
				String s = removeTrailingZeros(result);							

				presetNames.put(preset, s);
				gridViewPresetAdapter.titles[preset] = s;
				
				gridView.invalidateViews();
			}
		});
	}
	
	
	private BroadcastReceiver refreshFragmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshFragment();
		}
	};

	
	/**
	 * Returns null for null input. A two-character string beginning with the replacement character
	 * also returns null. Otherwise every trailing NUL character is stripped: "x1\0\0" gives "x1",
	 * and "\0\0\0" gives an empty string.
	 */
	public static String removeTrailingZeros(String s)
	{   
		if(s == null)
		{
			 return null;
		}
		
		// Only two-character strings are checked for a leading replacement character.
		if(s.length()==2)
		{
			byte[] bytes2Check;
			try
			{
				bytes2Check = s.getBytes("UTF-8");
			
				// a leading U+FFFD replacement character means no usable value
				if(bytes2Check.length >= 3 && bytes2Check[0]==(byte)0xef && bytes2Check[1]==(byte)0xbf && bytes2Check[2]==(byte)0xbd)
				{
					return null;
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}	
		}
		
		
        char[] chars = s.toCharArray();
        int len = s.length();
        int st = 0;

        // st is never changed, so the loop ends when len reaches 0, which stops an all-NUL string
        // at the empty string.
        while ((st < len) && (chars[len - 1] == '\0')) {
            len--;
        }
        // When nothing was trimmed, the same string is returned.
        return ((len < s.length())) ? s.substring(0, len) : s;
    }
	
	  
	  @Override
	  public void onDetach() {	
 	    Log.w("MCPresetFragment", "onDetach");
	    super.onDetach();
		// Only an MCModeChangeActivity host is asked to remove the fragment; other hosts, or no
		// host, are skipped.
		if(getActivity() != null)
		{
			if(getActivity() instanceof MCModeChangeActivity )
			{
				MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
				modeChangeActivity.removeFragmentFromActivity();
			}
		}
	  }


}
