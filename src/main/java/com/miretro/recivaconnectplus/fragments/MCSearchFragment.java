/*
 * Runs a text search for radio stations through the shared MCApplication.rcp client and lists
 * every returned stream as a row that can be played or saved to a preset. A search action in the
 * text box clears the rows, then either sends a menu request at once or first creates a session
 * through getSession, whose callback runs the same search. onRequestCompleted parses the
 * station-list XML into streamItems, and updateList shows the result. Scrolling to rest near the
 * end asks for the next page with a start offset, gated by maxItems. The bitrate dialog stores a
 * chosen index in preferences and sets min_bitrate in defaultSearchArgs for later searches. The
 * host activity must implement OnMCSearchListener, which receives the play and preset events.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.miretro.minxcontrol.MCApplication;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCStation;
import com.miretro.minxcontrol.objects.XMLParser;
import com.miretro.recivaconnectplus.framework.RCPRequest;
import com.miretro.recivaconnectplus.framework.RecivaConnectPlus;
import com.miretro.recivaconnectplus.interfaces.RCPRequestListener;
import com.miretro.recivaconnectplus.interfaces.RCPSessionListener;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;

import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as its own list scroll listener so it can ask for the next page once scrolling stops near
 * the end.
 */
public class MCSearchFragment extends SherlockFragment implements AbsListView.OnScrollListener
{
	// Callbacks
    OnMCSearchListener mCallback;
    
    // list box
    ArrayAdapter<MCStation> stationAdapter;
    ListView searchListView;
	RelativeLayout searchProgressView;
	// radio station results
	XPath xPath;
	
	/**
	 * Index into getBitrate, 0 to 7; loaded from and saved to the BITRATE_FILTER preferences under
	 * bitrateFilterIndex.
	 */
	private int bitrateIndex = 0;
	
	EditText searchTextBox;
	SearchView searchView;
	ImageButton clearTextButton;
	
	/**
	 * Last submitted search text, reused by the session callback, the bitrate dialog and paging;
	 * it is empty until the first search, which the bitrate dialog checks.
	 */
	String currentQuery = "";
	
	/**
	 * Page size: sent as count for the first search and for each later page, and added to maxItems
	 * when a reply holds stations.
	 */
	int getItemsThreshold = 500;
	/**
	 * Latest values from onScroll and onScrollStateChanged, read together by isScrollCompleted.
	 */
	int currentFirstVisibleItem = 0;
	int currentVisibleItemCount = 0;
	int currentScrollState = 0;
	
	/**
	 * Upper bound on the rows the list expects; a page is requested only while it exceeds the
	 * index just past the visible rows.
	 */
	int maxItems = 0;
	String currentLocation;
	/**
	 * Handed to each request and reset to empty by whichever callback ends that request.
	 */
	String xmlBuffer = "";

	/**
	 * Backing list of the adapter; cleared on a new search, on clear and on an Ok in the bitrate
	 * dialog, and appended to by each reply, so pages add to the earlier rows.
	 */
	private ArrayList<MCStation> streamItems = new ArrayList<MCStation>();
	/**
	 * Arguments for a first-page search; query is overwritten on each search and min_bitrate by
	 * preferences and the dialog, while page requests build their own map.
	 */
	final HashMap<String, String> defaultSearchArgs = new HashMap<String, String>();
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The bitrate item is made visible each time the menu is prepared while this fragment
		// contributes to it.
		menu.findItem(R.id.bitrate_button).setVisible(true);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.bitrate_button:
				showBitratePressedDialog();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only searchListView is registered for a context menu, so this opens on a long press of a
		// station row.
		getActivity().getMenuInflater().inflate(R.menu.station_item_context_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected (android.view.MenuItem item)
	{
		// info.position is the pressed row's position in the adapter, which wraps streamItems, so
		// the station matches the row shown.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MCStation selectedStation = stationAdapter.getItem(info.position);
		switch (item.getItemId())
		{
		// Each preset item sets a zero-based slot on the station before it goes to the callback:
		// savePreset1 gives 0 and savePreset10 gives 9.
		case R.id.savePreset1:
			selectedStation.setPreset(0);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset2:
			selectedStation.setPreset(1);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset3:
			selectedStation.setPreset(2);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset4:
			selectedStation.setPreset(3);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset5:
			selectedStation.setPreset(4);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset6:
			selectedStation.setPreset(5);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset7:
			selectedStation.setPreset(6);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset8:
			selectedStation.setPreset(7);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset9:
			selectedStation.setPreset(8);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		case R.id.savePreset10:
			selectedStation.setPreset(9);
			mCallback.onSaveStationToPreset(selectedStation);
			break;
		// Same effect as tapping the row.
		case R.id.play_now:
			mCallback.onStationSelected(selectedStation);
			break;
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Contract for the host activity; onAttach refuses any activity that does not implement it.
	 */
	public interface OnMCSearchListener
	{
		// Called when a station is chosen for playback
		public void onStationSelected(MCStation station);
		/**
		 * Receives the station with its preset slot already set, 0 to 9.
		 */
		public void onSaveStationToPreset(MCStation stationToSave);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
 
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnMCSearchListener) activity;
		} catch (ClassCastException e) {
			// The rethrow keeps the failure type but names the activity in the message.
			throw new ClassCastException(activity.toString() + " must implement OnMCSearchListener");
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		
		// codec is sent as -OGG, and the reply parser also skips OGG streams; min_bitrate starts
		// from index 0, which gives "0".
		defaultSearchArgs.put("rm", "search/station/text");
		defaultSearchArgs.put("codec", "-OGG");
		defaultSearchArgs.put("min_bitrate", getBitrate(bitrateIndex));
		defaultSearchArgs.put("count", String.valueOf(getItemsThreshold));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.search_fragment, container, false);
		
        stationAdapter = new ArrayAdapter<MCStation>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, streamItems);
        
        searchProgressView = (RelativeLayout) v.findViewById(R.id.search_progress_view);
        // Hidden until a search starts; INVISIBLE keeps its layout space.
        this.searchProgressView.setVisibility(View.INVISIBLE);
        
        this.searchListView = (ListView) v.findViewById(R.id.search_list_view);
        this.searchListView.setAdapter(this.stationAdapter);
        this.searchListView.setOnScrollListener(this);
        // Makes a long press on a row open the preset menu in onCreateContextMenu.
        registerForContextMenu(searchListView);
        
        this.searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            // Click listener set to each item
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { sendStationToMinxDevice(streamItems.get(position));}
        });
        
		searchTextBox = (EditText) v.findViewById(R.id.search_text_box);
		// search text box input
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only the keyboard's search action starts a search; any other action returns
				// false, so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// get the text box string
					String query = searchTextBox.getText().toString();
					Log.d("MCSearchFragment", "search string = " + query);
					
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchTextBox.getWindowToken(), 0);
					
					showSpinner(true);
					// Clearing here makes the results replace the old ones, but the list view is
					// refreshed only when the reply arrives.
					streamItems.clear();
					
					// Stored before the request because getSession's callback searches with
					// currentQuery rather than with this local.
					currentQuery = query;
					
					// perform the search
					if (MCApplication.rcp.isSessionValid())
						startSearchSession(query, null);
					else
						getSession();
					
					handled = true;
				}
				return handled;
			}
			
		});
		
		clearTextButton = (ImageButton) v.findViewById(R.id.clear_text_button);
		clearTextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchTextBox.setText("");
				streamItems.clear();
				updateList();
			}
		});
		
        // This runs after onCreate, so the stored index replaces the default min_bitrate.
        SharedPreferences settings = getActivity().getSharedPreferences("BITRATE_FILTER", Context.MODE_PRIVATE);
        if (settings != null)
        {
        	// Index 0, the lowest bitrate, is used when nothing is stored.
        	this.bitrateIndex = settings.getInt("bitrateFilterIndex", 0);
        	defaultSearchArgs.put("min_bitrate", getBitrate(bitrateIndex));
        }
        
		return v;
	}
	
	/**
	 * Hides the spinner, tells the adapter that streamItems changed and redraws the visible rows;
	 * called after each completed reply and by the clear button.
	 */
	public void updateList()
	{
		showSpinner(false);
		this.stationAdapter.notifyDataSetChanged();
		this.searchListView.invalidateViews();
	}

	/**
	 * Sends one menu request and parses its reply into streamItems. With null args it uses
	 * defaultSearchArgs (a new search); with a map, such as a page from isScrollCompleted, it uses
	 * that map. In either case query is written into the map used, so defaultSearchArgs keeps the
	 * last query.
	 */
	private void startSearchSession(String query, HashMap<String, String> requestArgs)
	{
		RCPRequest request;
		if (requestArgs == null)
		{
			defaultSearchArgs.put("query", query);
			request = MCApplication.rcp.menuRequest(defaultSearchArgs);
		}
		else
		{
			requestArgs.put("query", query);
			request = MCApplication.rcp.menuRequest(requestArgs);
		}
		
		request.setXmlBuffer(this.xmlBuffer);

		request.setOnRequestListener(new RCPRequestListener()
		{
			// When the search session completes
			@Override
			public void onRequestCompleted(HttpPost request, String response)
			{
				final XMLParser parser = new XMLParser();
				final Document document = parser.getDomElement(response);
				// Each station-list can hold many station elements and each station one or more
				// stream elements; every non-OGG stream becomes its own row, so a station with two
				// such streams gives two rows that share one logo.
				final NodeList stationList = document.getElementsByTagName("station-list");
				for (int i = 0; i < stationList.getLength(); i++)
				{
					Element chosenStationList = (Element) stationList.item(i);
					NodeList tempList = chosenStationList.getElementsByTagName("station");
					for (int j = 0 ; j < tempList.getLength(); j++)
					{
						Element chosenStation = (Element) tempList.item(j);
						// Read once per station and used for all of its streams.
						String artwork = parser.getValue(chosenStation, "logo");
						NodeList streams = chosenStation.getElementsByTagName("stream");
						for (int k = 0; k < streams.getLength(); k++)
						{
							Element chosenStream = (Element) streams.item(k);
							MCStation station = new MCStation();
							station.title = parser.getValue(chosenStream, "title");
							station.stationUri = parser.getValue(chosenStream, "url");
							station.mimeType = parser.getValue(chosenStream, "codec");
							// An OGG stream is skipped; the station's other streams are still added.
							if (station.mimeType.equals("OGG"))
								continue;
							// Artwork is copied only when getValue returned non-null; otherwise
							// the station keeps its own default.
							if (artwork != null)
								station.stationArtworkUri = artwork;
							streamItems.add(station);
						}
					}
				}
				// A reply with stations may have more after it, so paging goes on; an empty one ends it.
				maxItems = streamItems.size() + (document.getElementsByTagName("station").getLength() > 0 ? getItemsThreshold : 0);
				xmlBuffer = "";
				updateList();
			}
		
			@Override
			public void onRequestFailed(HttpPost request)
			{
				// A failed request leaves maxItems as it was, which is 0 after a page request, so
				// no further page is asked for until a search completes.
				Log.i("RCPActivity", "request failed " + request.toString());
				xmlBuffer = "";
				showSpinner(false);
			}

			@Override
			public void onRequestOutOfMemory()
			{
				Log.i("MCSearchFragment","Out of memory error");
				xmlBuffer = "";
				showSpinner(false);
				// Only a hint to the runtime; the fetched rows are kept.
				System.gc();
			}
		});
		request.execute();
	}
	
	
	/**
	 * Creates a new session, then on success reruns the search with currentQuery and the default
	 * arguments; on failure it only hides the spinner.
	 */
	private void getSession()
	{
		RecivaConnectPlus.SessionManager sessionRequest = MCApplication.rcp.getSessionManager();
		sessionRequest.setOnRequestListener(new RCPSessionListener()
		{
			@Override
			public void sessionCreated()
			{
				// start session again
				startSearchSession(currentQuery, null);
			}
			@Override
			public void sessionCreationFailed()
			{
				showSpinner(false);
			}
		});
		sessionRequest.execute();
	}
	
	private void sendStationToMinxDevice(MCStation station)
	{
		mCallback.onStationSelected(station);
	}
	
	public void showSpinner(boolean show)
	{
		searchProgressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onDetach()
	{
		Log.w("MCSearchFragment", "onDetach");
		super.onDetach();
		// Lets MCModeChangeActivity drop its hold on this fragment as it leaves.
		if (getActivity() != null && getActivity() instanceof MCModeChangeActivity)
		{
			MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
			modeChangeActivity.removeFragmentFromActivity();
			
		}
	}
	
	/**
	 * Picking a row saves the index to preferences at once, even if Cancel is then pressed. Ok
	 * copies the current index into min_bitrate and, if a search has been made, reruns it from an
	 * empty list. Cancel leaves min_bitrate unchanged.
	 */
	private void showBitratePressedDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.bitrate_selection_message);
			// Set the positive/yes button click listener
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			// Click callback
			public void onClick(DialogInterface dialog,int id){
				dialog.cancel();
				defaultSearchArgs.put("min_bitrate", getBitrate(bitrateIndex));
				// Before any search there is nothing to rerun, and the new value waits for the
				// next search.
				if (currentQuery.isEmpty())
					return;
				else
				{
					showSpinner(true);
					streamItems.clear();
					startSearchSession(currentQuery, null);
				}
			}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				// Click callback
				public void onClick(DialogInterface dialog,int id){
				dialog.cancel();}
			}).setSingleChoiceItems(R.array.bitrate_list, bitrateIndex, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		             bitrateIndex = which;
		             SharedPreferences settings = getActivity().getSharedPreferences("BITRATE_FILTER", Context.MODE_PRIVATE);
		              if (settings != null) 
		              {
		                  // return a Settings.Editor object for writing preferences
		                  SharedPreferences.Editor editor = settings.edit();
		                  editor.putInt("bitrateFilterIndex", bitrateIndex);
		                  editor.commit();
		             }
		          }
		      });
		// Show dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// display the dialog
		alertDialog.show();
	}
	
	
	/**
	 * Maps the dialog index from R.array.bitrate_list to the min_bitrate value sent: 0 gives "0",
	 * 4 gives "128", 7 gives "320", and any index outside 0 to 7 falls back to "0".
	 */
	private String getBitrate(int id)
	{
		String bitrate;
		switch (id)
		{
		case 0:
			bitrate = "0";
			break;

		case 1:
			bitrate = "32";
			break;
			
		case 2:
			bitrate = "64";
			break;
			
		case 3:
			bitrate = "96";
			break;
			
		case 4:
			bitrate = "128";
			break;
			
		case 5:
			bitrate = "192";
			break;
			
		case 6:
			bitrate = "256";
			break;
			
		case 7:
			bitrate = "320";
			break;

		default:
			bitrate = "0";
			break;
		}
		
		return bitrate;
	}

	/**
	 * Only records positions; loading waits until the list reports the idle state.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// currently visible items
		currentFirstVisibleItem = firstVisibleItem;
		currentVisibleItemCount = visibleItemCount;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// scroll states - stopped, in motion, in tracking
		currentScrollState = scrollState;
		isScrollCompleted();
	}
	
	/**
	 * Runs only when rows are visible and scrolling has stopped.
	 */
	private void isScrollCompleted() {
		// More items need to be added to the list
		if (currentVisibleItemCount > 0 && currentScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			int lastItemDisplayed = currentFirstVisibleItem + currentVisibleItemCount+ 2;
			int itemsReadyToDisplay = streamItems.size();
			// is current view at the list end
			if (currentFirstVisibleItem + 1 >= itemsReadyToDisplay - (currentVisibleItemCount + 1))
			{
				Log.v("FilteredDynamicMenuFragment", "Near List End, extending list");
				// maxItems is 0 while a page is in flight and stays low after an empty reply,
				// which stops repeat requests.
				if (maxItems > lastItemDisplayed)
				{
					int itemsToGet = getItemsThreshold;
					int startIndex = itemsReadyToDisplay;
			    	// A separate map, so a page request leaves defaultSearchArgs untouched. It
			    	// starts after the rows already loaded and asks for getItemsThreshold more of the
			    	// same search, with the same minimum bitrate.
			    	final HashMap<String, String> stationListArgs = new HashMap<String, String>();
			    	stationListArgs.put("rm", "search/station/text");
			    	stationListArgs.put("list", "stations");
			    	stationListArgs.put("count", String.valueOf(itemsToGet));
			    	stationListArgs.put("location", currentLocation);
			    	stationListArgs.put("codec", "-OGG");
			    	stationListArgs.put("start", String.valueOf(startIndex));
			    	stationListArgs.put("min_bitrate", defaultSearchArgs.get("min_bitrate"));
			    	// No further page until this one arrives.
			    	maxItems = 0;
			    	
					// A non-null map makes startSearchSession use these arguments; nothing clears
					// streamItems here, so the reply is appended.
					startSearchSession(currentQuery, stationListArgs);
				}
			}
		}
	}
}
