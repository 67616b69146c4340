/*
 * Shows a station list fetched through the RecivaConnect+ menu API and pages in more stations as
 * the user scrolls. onActivityCreated copies the fragment's string arguments into request
 * arguments and adds a minimum bitrate from saved preferences. It then sends the request, creating
 * a session first if needed. Each reply is parsed from XML into stations, which are appended to
 * items before the first-letter sections are rebuilt and the adapter is notified. Scroll callbacks
 * start paging requests, and pageRequested allows only one at a time. onDestroyView nulls
 * m_adapter, which every list callback checks before touching the view.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.miretro.minxcontrol.MCApplication;
import com.miretro.minxcontrol.MCFilteredListAdapter;
import com.miretro.minxcontrol.MCRelativeLayout;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.interfaces.MCParseXMLListener;
import com.miretro.minxcontrol.objects.MCParseXML;
import com.miretro.minxcontrol.objects.MCStation;
import com.miretro.minxcontrol.objects.RCStation;
import com.miretro.recivaconnectplus.framework.RCPRequest;
import com.miretro.recivaconnectplus.framework.RecivaConnectPlus;
import com.miretro.recivaconnectplus.interfaces.RCPRequestListener;
import com.miretro.recivaconnectplus.interfaces.RCPSessionListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;

/**
 * This class is a list fragment that displays the results of a query to RP using the RCP Api.
 * The calling Activity/Activities must implement the OnFilteredDynamicMenuFragmentListener
 * interface. This will allow the calling activity/activities to call this Fragment and pass
 * up the result and arguments
 */

public class FilteredDynamicMenuFragment extends CustomListFragment implements AbsListView.OnScrollListener {
	
	/*Class used to communicate with the Host Activity*/
	OnFilteredDynamicMenuFragmentListener mCallback;
	
	/**
	 * Set by copyArgs from the "location" argument and reused as the location of every paging
	 * request.
	 */
	String currentLocation;
	ListView lv;

	/*Container for MCStation*/
	private ArrayList<MCStation> items = new ArrayList<MCStation>();

	/*Adapter for list items*/
	private MCFilteredListAdapter m_adapter = null;

	/*Section data for MCStation*/
	private HashMap<String, Integer> sectionMap = new HashMap<String, Integer>();
	private ArrayList<String> sectionLetters = new ArrayList<String>();
	/**
	 * One slot per distinct first letter, in order of first appearance; letters past the 50th get
	 * none. updateSectionsWithItems clears and refills this array in place rather than replacing it.
	 */
	private String[] sectionTitles = new String[50];

	/*Force the list to resize itself so the sections look good*/
	private Boolean jigged = false;

	/**
	 * Position in the bitrate choice list, 0 to 7, mapped to kbps text by getBitrate; it is loaded
	 * from and saved to the "bitrateFilterIndex" preference.
	 */
	private int bitrateIndex = 0;

	/**
	 * Largest count asked for in one paging request.
	 */
	int getItemsThreshold = 500;
	/**
	 * The next three fields hold the latest scroll callback values, which isScrollCompleted reads.
	 */
	int currentFirstVisibleItem = 0;
	int currentVisibleItemCount = 0;
	int currentScrollState = 0;

	/**
	 * Total station count from the "numItems" argument; while it stays 0, isScrollCompleted never
	 * pages, since 0 is never greater than lastItemDisplayed.
	 */
	int maxItems = 0;

	/*True from a paging request until its page arrives or fails*/
	boolean pageRequested = false;

	// Container Activity must implement this interface
	public interface OnFilteredDynamicMenuFragmentListener {
		/**
		 * Called for a tap on a row or for "play now" in the context menu.
		 */
		public void onStationSelected(MCStation station);
		/**
		 * Called after the station's preset slot is set, with a 0-based slot number.
		 */
		public void onSaveStationToPreset(MCStation station);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// If the host does not implement the listener, the cast fails and is rethrown with a
			// message naming the activity.
			mCallback = (OnFilteredDynamicMenuFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFilteredDynamicMenuFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);	/*Allow this fragment to be associated with an options item button*/
	}




	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem bitrate = menu.findItem(R.id.bitrate_button);
		bitrate.setVisible(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.bitrate_button:
			showBitratePressedDialog();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		HashMap<String, String> requestArgs = new HashMap<String, String>();
		Bundle args = getArguments();

		if(args!=null){
			copyArgs(args, requestArgs);

			// The saved bitrate choice is read only when arguments exist, so without arguments no
			// min_bitrate is sent.
			SharedPreferences settings = getActivity().getSharedPreferences("BITRATE_FILTER", Context.MODE_PRIVATE);
			if(settings != null){
				bitrateIndex = settings.getInt("bitrateFilterIndex", 0);

				// Example: a saved index of 3 sends min_bitrate "96".
				requestArgs.put("min_bitrate", getBitrate(bitrateIndex));
			}

			/*Set the background color of the relative layout*/
			if(args.getInt("backgroundColour")!=0){
				int colour = args.getInt("backgroundColour");
				MCRelativeLayout layout = (MCRelativeLayout) getActivity().findViewById(R.id.relative_layout);
				layout.setBackgroundColor(colour);
			}
		}

		// Set custom adapter
		m_adapter = new MCFilteredListAdapter(getActivity(),
				R.layout.custom_list_view_item, items, sectionMap,
				sectionTitles);
		// The adapter gets the same items, sectionMap and sectionTitles objects that later pages
		// fill, and notifyDataSetChanged then refreshes it.
		setListAdapter(m_adapter);

		// Set a scroll listener for the autoscrolling
		lv = getListView();
		// This fragment is its own scroll listener, which drives paging through isScrollCompleted.
		lv.setOnScrollListener(this);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setBackgroundColor(Color.TRANSPARENT);
		lv.setCacheColorHint(Color.TRANSPARENT);
		// A long press opens the preset menu that onContextItemSelected handles.
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

					mCallback.onStationSelected(items.get(position));
			}
		});

		// The list stays hidden until the first page is parsed and setListShownWithAnimation(true)
		// runs.
		setListShown(false);

		if(MCApplication.rcp.isSessionValid()){
			doRCPRequest(requestArgs);
		} else {
			getSession(requestArgs);
		}
	}

	/**
	 * Copies only the keys listed here, and only when their value is a non-null string. "location"
	 * is also kept for paging, and "numItems" goes to maxItems through parseInt, which throws
	 * NumberFormatException on non-numeric text.
	 */
	private void copyArgs(Bundle args, HashMap<String,String> rcpArgs){
		if (args != null) {
			if(args.getString("rm")!=null){
				rcpArgs.put("rm", args.getString("rm"));
			}
			if(args.getString("dmenuid")!=null){
				rcpArgs.put("dmenuid", args.getString("dmenuid"));
			}
			if(args.getString("token")!=null){
				rcpArgs.put("token", args.getString("token"));
			}
			if(args.getString("list")!=null){
				rcpArgs.put("list", args.getString("list"));
			}
			if(args.getString("location")!=null){
				rcpArgs.put("location", args.getString("location"));
				currentLocation = args.getString("location");
			}
			if(args.getString("genre")!=null){
				rcpArgs.put("genre", args.getString("genre"));
			}
			if(args.getString("codec")!=null){
				rcpArgs.put("codec", args.getString("codec"));
			}
			if(args.getString("count")!=null){
				rcpArgs.put("count", args.getString("count"));
			}
			if(args.getString("start")!=null){
				rcpArgs.put("start", args.getString("start"));
			}
			if(args.getString("numItems")!=null){
				maxItems = Integer.parseInt(args.getString("numItems"));
			}
		}
	}

	/**
	 * This method performs a menu request using the RecivaConnect+ API
	 * @param requestArgs: The arguments that will make up the request
	 */
	private void doRCPRequest(HashMap<String, String> requestArgs){
		// The listener is attached before execute so that no reply can arrive unhandled.
		RCPRequest request = MCApplication.rcp.menuRequest(requestArgs);

		request.setOnRequestListener(new RCPRequestListener() {

			@Override
			public void onRequestOutOfMemory() {
				// pageRequested is cleared before the view check, so scrolling can start a new
				// page even after a failure.
				pageRequested = false;
				// m_adapter is null once onDestroyView has run, so a late reply must not touch the
				// view.
				if(m_adapter == null) return;	//the view is gone
				showSpinner(false);
				Log.d("FilteredDynamicMenu", "Out Of Memory Error");
				System.gc();
			}

			@Override
			public void onRequestFailed(HttpPost r) {
				Log.i("RCPActivity", "request failed " + r.toString());
				pageRequested = false;
				if(m_adapter == null) return;	//the view is gone
				setListShown(false);
				showSpinner(false);
				// A failed request leaves the list hidden and shows the connection error as empty
				// text.
				setEmptyText(getString(R.string.server_connection_error));
			}

			@Override
			public void onRequestCompleted(HttpPost r, String response) {
				/*Parse the XML into java classes*/
				MCParseXML parseXml = new MCParseXML(response);
				parseXml.SetOnParseXMLListener(new MCParseXMLListener(){

					@Override
					public void onParseCompleted(ArrayList<RCStation> stations) {
						// Cleared on success too, which allows the next page to be requested.
						pageRequested = false;
						if(m_adapter == null) return;	//the view is gone
						for(RCStation s : stations){
							MCStation station = new MCStation();
							station.title = s.getData().getStream().getTitle();
							station.stationUri = s.getData().getStream().getUrl();
							station.mimeType = s.getData().getStream().getCodec();

							// The comparison is case-sensitive, so only a codec of exactly "OGG"
							// is skipped.
							if(station.mimeType != null && station.mimeType.equals("OGG")) {
								continue;	//don't add the ogg streams
							}

							if(s.getLogo() != null){
								station.stationArtworkUri = s.getLogo();
							}

							// Pages accumulate in items, which is emptied only by the bitrate
							// dialog's OK or replaced in onDestroyView.
							items.add(station);

						}

						setListShownWithAnimation(true);
						// Sections are rebuilt over the whole list after each page, not only over
						// the new stations.
						updateSectionsWithItems(items);
						m_adapter.notifyDataSetChanged();	//refresh the UI
						getListView().setFastScrollEnabled(true);

					}

					@Override
					public void onParseFailed() {
						Log.d("FilteredDynamicMenu", "XML Parse Failed");
						// A parse failure takes the same path as a network failure, so
						// pageRequested is reset and the error text is shown.
						onRequestFailed(r);
					}

				});

				parseXml.execute();
			}

		});

		request.execute();
	}

	/**
	 * Splits the callback string on ';' into key=value pairs, then sends a mode14 request with the
	 * "command" and "data" values. The reply is read as text lines: "#" lines carry the title or
	 * artwork, and other lines are tried as the stream URL.
	 */
	private void getCallbackDetails(String callbackURL, final String logo){
		HashMap<String, String> callbackMap = new HashMap<String, String>();

		String[] tokens = callbackURL.split(";");

		for(String tok : tokens){

			String[] details = tok.split("=");

			// A token with no '=' or more than one '=' is skipped. Example: "command=a;x;data=b=c"
			// keeps only command=a.
			if(details.length == 2){
				callbackMap.put(details[0], details[1]);
			}

		}	

		HashMap<String, String> stationRequestArgs = new HashMap<String, String>();
		stationRequestArgs.put("rm", "mode14");
		stationRequestArgs.put("service", "200081");
		// A key that was absent puts null into the request arguments.
		stationRequestArgs.put("command", callbackMap.get("command"));
		stationRequestArgs.put("data", callbackMap.get("data"));		

		RCPRequest request = MCApplication.rcp.menuRequest(stationRequestArgs);

		request.setOnRequestListener(new RCPRequestListener() {

			@Override
			public void onRequestOutOfMemory() {
				Log.d("DynamicMenuFragment", "Out Of Memory Error");
				System.gc();
			}

			@Override
			public void onRequestFailed(HttpPost r) {
			}

			@Override
			public void onRequestCompleted(HttpPost r, String response) {
				// The split handles both "\n" and "\r\n" line endings.
				String [] lines = response.split("\\r?\\n");
				MCStation tempStation = new MCStation();

				for(String line : lines){

					if(line.startsWith("#")){

						if( line.startsWith("#EXTTITLE")){
							// Text after the first ':' becomes the title. With no ':', indexOf
							// returns -1 and the whole line is used.
							int titleStart = line.indexOf(':', 0);
							tempStation.title = line.substring(titleStart + 1);
						} else if( line.startsWith("#EXTALBUMARTURL")){
							int titleStart = line.indexOf(':', 0);
							tempStation.stationArtworkUri = line.substring(titleStart + 1);
						} else if(tempStation.stationArtworkUri != null) {
							// keeps the album art or logo already read
						} else if(logo != null) {
							tempStation.stationArtworkUri = logo;
						} else {
							tempStation.stationArtworkUri = null;
						}

					} else {
						try {
							// Every non-"#" line is tried, including blank ones. Lines that fail
							// are logged, and the last line that parses sets the URL.
							tempStation.url = new URL(line);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}

				}

				Log.i("DynamicMenuFragment", "station title: " + tempStation.title);
				if(tempStation.url == null)
					return;	//no line of the reply was a url
				Log.i("DynamicMenuFragment", "station url: " + tempStation.url.toString() );

				tempStation.stationUri = tempStation.url.toString();
			}

		});

		request.execute();
	}

	/**
	 * The listener is set before execute, and once a session exists the original arguments are
	 * sent through doRCPRequest.
	 */
	private void getSession(final HashMap<String, String> requestArgs){
		RecivaConnectPlus.SessionManager sessionRequest = MCApplication.rcp.getSessionManager();
		sessionRequest.setOnRequestListener(new RCPSessionListener() {

			@Override
			public void sessionCreated() {
				doRCPRequest(requestArgs);
			}

			@Override
			public void sessionCreationFailed() {
				if(m_adapter == null) return;	//the view is gone
				setListShown(false);
				showSpinner(false);				
				setEmptyText(getString(R.string.server_connection_error));
			}

		});

		sessionRequest.execute();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		  MenuInflater inflater = getActivity().getMenuInflater();
	      inflater.inflate(R.menu.station_item_context_menu, menu);
	      super.onCreateContextMenu(menu, v, menuInfo);
	}


	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		// info.position is the adapter position of the row that was long-pressed.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MCStation selectedStation = m_adapter.getItem(info.position);
		
		switch (item.getItemId()) {
		case R.id.savePreset1:
			// Preset menu items map to 0-based slots: savePreset1 is slot 0 and savePreset10 is
			// slot 9.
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
		case R.id.play_now:
			mCallback.onStationSelected(selectedStation);
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the arguments for a new instance of this fragment that lists up to 5000 stations for
	 * one location and codec, then hands it to the host through switchFragment.
	 */
	private void presentFilteredDynamicMenu(String locationOrGenre, String requiredCodec){
		Bundle details = new Bundle();
		Fragment fragment = new FilteredDynamicMenuFragment();

		details.putString("rm", "stationlist");
		details.putString("list", "stations");
		details.putString("location", locationOrGenre);
		details.putString("codec", requiredCodec);
		details.putString("count", "5000");

		fragment.setArguments(details);
		switchFragment(fragment);
	}

	/**
	 * For each title, records the position of the first station whose uppercased first letter is
	 * new. Example: titles "abc", "Alpha", "bravo" give A at 0 and B at 2. Each title must have at
	 * least one character for substring(0, 1).
	 */
	private void updateSectionsWithItems(ArrayList<MCStation> items) {
		sectionMap.clear();
		sectionLetters.clear();
		Arrays.fill(sectionTitles,null);
		
		int position = 0;
		int count = 0;
		String letter;

		for (MCStation s : items) {
			letter = s.getTitle().substring(0, 1).toUpperCase();
			// Letters past the 50th get no section, which keeps count within sectionTitles.
			if (!sectionMap.containsKey(letter) && count < sectionTitles.length) {
				sectionMap.put(letter, position);
				sectionLetters.add(letter);
				sectionTitles[count] = letter;
				count ++;
			}
			position ++;
		}
		jiggleGrid();
	}
	
	/**
	 * Alternates the list width on each call, first one pixel narrower than its current width and
	 * then MATCH_PARENT, so a layout pass is forced. Example: a width of 720 becomes 719, and the
	 * next call restores full width.
	 */
	private void jiggleGrid() {
		ListView lv = getListView();
		int listViewWidth = lv.getWidth();
		final RelativeLayout.LayoutParams l;
		if (!jigged) {
			l = new RelativeLayout.LayoutParams(listViewWidth-1,ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		}
		lv.setLayoutParams(l);
		jigged = !jigged;
	}

	  /**
	   * Only an MCModeChangeActivity host can show the new fragment, under the tag "mc_dynamic";
	   * with any other host, or no host, nothing happens.
	   */
	  private void switchFragment(Fragment fragment) {
			if (getActivity() == null)
				return;
			
			if (getActivity() instanceof MCModeChangeActivity) {
				MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
				modeChangeActivity.switchContent(fragment,"mc_dynamic");
			}
		}
	  
	  @Override
		public void onDestroyView() {
			Log.w("FilteredDynamicMenuFragment", "onDestroyView");
			super.onDestroyView();
			// Fresh containers let this instance start over if its view is created again, and the
			// null m_adapter stops pending callbacks.
			items = new ArrayList<MCStation>();
			m_adapter = null;
			sectionMap = new HashMap<String, Integer>();
			sectionLetters = new ArrayList<String>();
			lv=null;
		}
	  
	  @Override
		public void onDetach() {
			Log.w("DynamicMenuFragment", "onDetach");
			super.onDetach();

			if (getActivity() == null)
				return;

			if (getActivity() instanceof MCModeChangeActivity) {

				MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
				modeChangeActivity.removeFragmentFromActivity();
			}
		}
	  
	  /**
	   * Selecting a radio choice saves it to preferences at once, so a choice made before Cancel
	   * still applies to later loads. OK rebuilds the request from the fragment arguments with the
	   * selected bitrate and reloads from scratch.
	   */
	  private void showBitratePressedDialog(){
		  AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set title
		alertDialogBuilder.setTitle(R.string.bitrate_selection_message);

		// set dialog buttons and bitrate choices
		alertDialogBuilder
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					
					HashMap<String, String> requestArgs = new HashMap<String, String>();
					Bundle args = getArguments();

					if(args!=null){
						copyArgs(args, requestArgs);

						/*Make sure the correct bitrate is specified*/
						requestArgs.put("min_bitrate", getBitrate(bitrateIndex));

						// Items are cleared first, so the new replies replace the old list instead
						// of extending it.
						items.clear();

						setListShown(false);
						doRCPRequest(requestArgs);
					}
				}
			  })
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			})
			.setSingleChoiceItems(R.array.bitrate_list, bitrateIndex, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bitrateIndex=which;
					
					
					SharedPreferences settings = getActivity().getSharedPreferences("BITRATE_FILTER", Context.MODE_PRIVATE);
					if(settings != null){
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("bitrateFilterIndex", bitrateIndex);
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
	   * Indexes outside 0 to 7 fall to the default and give "0".
	   */
	  private String getBitrate(int id){
		  String bitrate = "0";
		  switch (id) {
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
			  break;
		  }
		  return bitrate;
	  }
	  
	  //autoscrolling
	  
		/**
		 * This method records the visible range of the listview, used to detect
		 * whether the view has reached the bottom of the list
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			currentFirstVisibleItem = firstVisibleItem;
			currentVisibleItemCount = visibleItemCount;
			
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			currentScrollState = scrollState;

			// Each scroll-state change is an occasion to check whether the list end is near.
			isScrollCompleted();			
		}
		
		/**
		 * Runs only when scrolling has stopped and at least one row is visible. The near-end test
		 * fires when the first visible row is within one screen of the last loaded station.
		 * Example: first visible 90, 15 visible, 107 loaded gives 91 >= 107 - 16, which is true.
		 */
		private void isScrollCompleted() {
			if (currentVisibleItemCount > 0 && currentScrollState == SCROLL_STATE_IDLE) {

				int lastItemDisplayed = currentFirstVisibleItem + currentVisibleItemCount + 2;

				int itemsReadyToDisplay = items.size();

				if((currentFirstVisibleItem +1) >= (itemsReadyToDisplay - (currentVisibleItemCount + 1))){
					Log.v("FilteredDynamicMenuFragment", "Near List End, extending list");
					
					if((maxItems > lastItemDisplayed) && !pageRequested){

						// Example: with maxItems=2000 and lastItemDisplayed=107, 1893 are left,
						// capped to 500, starting after the stations already loaded.
						int itemsToGet = maxItems - lastItemDisplayed;
						if(itemsToGet > getItemsThreshold)
							itemsToGet = getItemsThreshold;

						// The next page starts right after the stations already loaded.
						int startIndex = itemsReadyToDisplay;

						HashMap<String, String> args = new HashMap<String, String>();

						// Paging asks for the same location or genre and minimum bitrate as the
						// first page.
						args.put("rm", "stationlist");
						args.put("list", "stations");
						args.put("count", String.valueOf(itemsToGet));
						args.put("location", currentLocation);
						args.put("genre", getArguments().getString("genre"));
						// A fixed codec value is sent here; the first page's "codec" argument is
						// not reused.
						args.put("codec", "-OGG");
						args.put("min_bitrate", getBitrate(bitrateIndex));
						args.put("start", String.valueOf(startIndex));
						
						String toastMessage = getString(R.string.loading_more_stations);
						
						Toast toast = Toast.makeText(getActivity().getApplicationContext(), toastMessage , Toast.LENGTH_LONG);
						toast.setGravity(Gravity.BOTTOM, 0,0);
						toast.show();

						// Set before the request so that further idle scroll events do not start
						// duplicate pages until a callback clears it.
						pageRequested = true;
						doRCPRequest(args);

					}
				}
			}
		}
	  
}
