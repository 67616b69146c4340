/*
 * Shows one level of a server-supplied menu as a sectioned list and turns a tapped entry into
 * either a deeper filtered station list or a playable station. In onActivityCreated, the fragment
 * arguments and the saved bitrate filter become request parameters, and a menu request is sent,
 * after first creating a session if needed. The SAX-parsed reply fills items, which are shared
 * with the list adapter together with sectionMap and sectionTitles. Tapping a station makes two
 * chained requests, one for station details and one for the playlist, and the resulting MCStation
 * goes to the host activity's onStationSelected. onDestroyView resets this shared state and nulls
 * m_adapter, which the failure handlers check.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.miretro.minxcontrol.MCApplication;
import com.miretro.minxcontrol.MCListAdapter;
import com.miretro.minxcontrol.MCRelativeLayout;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCStation;
import com.miretro.minxcontrol.objects.RCDynamicItem;
import com.miretro.minxcontrol.objects.RCDynamicItemXMLHandler;
import com.miretro.recivaconnectplus.framework.RCPRequest;
import com.miretro.recivaconnectplus.framework.RecivaConnectPlus;
import com.miretro.recivaconnectplus.interfaces.RCPRequestListener;
import com.miretro.recivaconnectplus.interfaces.RCPSessionListener;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.client.methods.HttpPost;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DynamicMenuFragment extends CustomListFragment {
    /**
     * Set in onAttach from the host activity; used to deliver the chosen station.
     */
    OnDynamicMenuFragmentListener mCallback;
    ListView lv;
	/**
	 * Shared with m_adapter and read by position in the click handler, so it must stay in the same
	 * order the adapter shows.
	 */
	private ArrayList<RCDynamicItem> items = new ArrayList<RCDynamicItem>();
	private MCListAdapter m_adapter = null;
	/**
	 * Maps an upper-cased first letter to the position of the first item starting with it.
	 */
	private HashMap<String, Integer> sectionMap = new HashMap<String, Integer>();
	private ArrayList<String> sectionLetters = new ArrayList<String>();
	/**
	 * Fixed at 50 slots and handed to the adapter by reference, so updateSectionsWithItems fills
	 * it in place and stops adding letters at 50.
	 */
	private String []sectionTitles = new String[50];
	/**
	 * Flips on every jiggleGrid call to choose which of the two widths to apply next.
	 */
	private Boolean jigged = false;
	/**
	 * Index into R.array.bitrate_list, loaded from and saved to the BITRATE_FILTER preferences;
	 * getBitrate turns it into the min_bitrate value.
	 */
	private int bitrateIndex = 0;
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Shows the bitrate button each time the menu is prepared while this fragment contributes
		// to it; setHasOptionsMenu in onCreate makes that happen.
		menu.findItem(R.id.bitrate_button).setVisible(true);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bitrate_button:
                // Falls through to super afterwards, so the selection is not reported as consumed
                // here.
                showBitratePressedDialog();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        // The cast fails for a host without the listener, and the exception is rethrown with a
	        // message naming the required interface.
	        mCallback = (OnDynamicMenuFragmentListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnDynamicMenuFragmentListener");
	    }
	}
	
	/**
	 * Copies only the eight known request keys, skipping any that are absent, so a missing key
	 * never becomes a null entry in rcpArgs.
	 */
	private void copyArgs(Bundle args, HashMap<String, String> rcpArgs) {
		if (args != null) {
			if (args.getString("rm") != null) {
				rcpArgs.put("rm", args.getString("rm"));
			}
			if (args.getString("dmenuid") != null) {
				rcpArgs.put("dmenuid", args.getString("dmenuid"));
			}
			if (args.getString("token") != null) {
				rcpArgs.put("token", args.getString("token"));
			}
			if (args.getString("list") != null) {
				rcpArgs.put("list", args.getString("list"));
			}
			if (args.getString("location") != null) {
				rcpArgs.put("location", args.getString("location"));
			}
			if (args.getString("genre") != null) {
				rcpArgs.put("genre", args.getString("genre"));
			}
			if (args.getString("codec") != null) {
				rcpArgs.put("codec", args.getString("codec"));
			}
			if (args.getString("count") != null) {
				rcpArgs.put("count", args.getString("count"));
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final HashMap<String, String> requestArgs = new HashMap<String, String>();
		
		Bundle args = this.getArguments();
		if (args != null) {
			copyArgs(args, requestArgs);
			
			// The filter is read on every creation, so a choice saved from the dialog applies to
			// each later menu; with no saved value the index is 0, which getBitrate turns into
			// "0".
			SharedPreferences settings = this.getActivity().getSharedPreferences("BITRATE_FILTER", Context.MODE_PRIVATE);
			if (settings != null) {
				bitrateIndex = settings.getInt("bitrateFilterIndex", 0);
				
				requestArgs.put("min_bitrate", getBitrate(bitrateIndex));
			}
			
			if (args.getString("loadString") != null) {
				this.setEmptyText(args.getString("loadString"));
			} else {
				this.setEmptyText(getString(R.string.loading));
			}

			// Bundle.getInt returns 0 for a missing key, so 0 counts as no colour and the
			// background is left as it is.
			if (args.getInt("backgroundColour") != 0) {
				int colour = args.getInt("backgroundColour");
				MCRelativeLayout layout = (MCRelativeLayout) this.getActivity().findViewById(R.id.relative_layout);
				layout.setBackgroundColor(colour);
			}
		}
		
		m_adapter = new MCListAdapter(DynamicMenuFragment.this.getActivity(), R.layout.custom_list_view_item, items, sectionMap, sectionTitles);
		
		setListAdapter(m_adapter);
		
		// Dividers are removed and the background and cache hint are made transparent, so the
		// layout colour set above shows through the rows.
		lv = getListView();
		lv.setDivider(null);
		lv.setDividerHeight(0); 
		lv.setBackgroundColor(Color.TRANSPARENT);
		lv.setCacheColorHint(Color.TRANSPARENT);
		
		
		
		OnItemClickListener listClickedHandler = new OnItemClickListener() { 
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads from items by position, which matches the adapter because both share the
                // same list.
                RCDynamicItem element = items.get(position);
                String type = element.getType();
                
                if (type.equals("menu")) {
                	// Without a load string, 1000 is the default; otherwise every non-digit run is
                	// removed, so "Loading 250 stations" gives "250".
                	String numberOfStations = "1000";
                	if (element.getLoadString() != null) {
	                	numberOfStations = element.getLoadString().replaceAll( "\\D+","");
                	}
	                
	                String tempToken = element.getToken();
	                String IDs = null;
	                boolean isLocation = true;
	                
	                // The prefix plus one following separator character is removed, so
	                // "STATIONLIST_LOCATION:12|34" leaves "12|34", and the split below keeps only
	                // "12". Tokens with neither prefix leave IDs null and the tap does nothing.
	                if (tempToken.startsWith("STATIONLIST_LOCATION")) {
	                	IDs = tempToken.replaceFirst("(STATIONLIST_LOCATION)(.)", "");
	                	isLocation = true;
	                } else if (tempToken.startsWith("STATIONLIST_GENRE")) {
	                	IDs = tempToken.replaceFirst("(STATIONLIST_GENRE)(.)", "");
	                	isLocation = false;
	                }
	                
	                if (IDs != null) {
	                	String locationGenreID;
	                	if (IDs.contains("|")) {
		                	String strArray[] = IDs.split("\\|");
		                	locationGenreID = strArray[0];
	                	} else {
	                		locationGenreID = IDs;
	                	}
	                	// Opens the filtered station list for that location or genre, with the
	                	// fixed codec argument "-OGG" and the count taken from the load string.
	                	presentFilteredDynamicMenu(locationGenreID, "-OGG", isLocation, numberOfStations);

	                	if (element.getLoadString() != null) {
	                		setEmptyText(element.getLoadString());
	                	}
	                }
                }
                else if (type.equals("station")) {
                	HashMap<String, String> stationRequestArgs = new HashMap<String, String>();

                	// Asks the server for this station's details; the XML reply holds the logo and
                	// the callback string used by getCallbackDetails.
                	stationRequestArgs.put("rm", "mode7");
                	stationRequestArgs.put("dmenuid", element.getId());
                	stationRequestArgs.put("token", element.getToken());
                	stationRequestArgs.put("loadstring", element.getLoadString());

                	RCPRequest stationRequest = MCApplication.rcp.menuRequest(stationRequestArgs);
            		
            		stationRequest.setOnRequestListener(new RCPRequestListener() {

							@Override
							public void onRequestCompleted(HttpPost request, String response) {
								try {
									DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
							        DocumentBuilder builder;
									Document xmlDocument;

									builder = builderFactory.newDocumentBuilder();
									xmlDocument = builder.parse(new InputSource(new StringReader(response)));

									XPath xPath =  XPathFactory.newInstance().newXPath();

									// XPath STRING evaluation returns the text of the first
									// matching node, or an empty string when none match.
									String logo = (String) xPath.evaluate("//station//logo", xmlDocument, XPathConstants.STRING);
									String callbackURL = (String) xPath.evaluate("//station//url", xmlDocument, XPathConstants.STRING);
									getCallbackDetails(callbackURL, logo);
								} catch (XPathExpressionException e) {
									e.printStackTrace();
								} catch (ParserConfigurationException e) {
									e.printStackTrace();
								} catch (SAXException e) {
									// Only a malformed reply is reported to the user through the
									// failure dialog; the other exceptions are printed and the tap
									// ends silently.
									e.printStackTrace();
									onRequestFailed(request);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onRequestFailed(HttpPost request) {
								MCAlertDialogFragment newFragment = MCAlertDialogFragment.newInstance(
										getString(R.string.sorry), getString(R.string.station_details_error));
		                  	    newFragment.show(getFragmentManager(), "dialog");
							}
							
							@Override
	            			public void onRequestOutOfMemory() {
	            				Log.d("DynamicMenuFragment","Out Of Memory Error");
	            				// Only logs and asks for garbage collection; the request is not
	            				// retried.
	            				System.gc();
	            			}
            		});
            		
            		stationRequest.execute();
                }
            } 
        };
		
        lv.setOnItemClickListener(listClickedHandler); 


		// The list stays hidden, showing the empty text, until the menu reply arrives and
		// setListShownWithAnimation reveals it.
		setListShown(false);
		
		
		// Get a session first if the current one isn't valid.
		if (MCApplication.rcp.isSessionValid()) {
			doRCPRequest(requestArgs);
		} else {
			getSession(requestArgs);
		}
	}
	
	/**
	 * Sends a menu request with the given parameters and appends the parsed items to items without
	 * clearing them, so a caller reloading the menu must clear items first.
	 */
	private void doRCPRequest(HashMap<String, String> requestArgs) {
		RCPRequest request = MCApplication.rcp.menuRequest(requestArgs);
		
		request.setOnRequestListener(new RCPRequestListener() {

			@Override
			public void onRequestCompleted(HttpPost request, String response) {
				try {
					//get a factory
					SAXParserFactory spf = SAXParserFactory.newInstance();
					//get a new SAXParser
					SAXParser sp = spf.newSAXParser();
					//get the XML Reader
					XMLReader xr = sp.getXMLReader();
					//create Handler to handle XML Tags
					RCDynamicItemXMLHandler myXMLHandler = new RCDynamicItemXMLHandler();
					xr.setContentHandler(myXMLHandler);
					InputSource inStream = new InputSource();
					inStream.setCharacterStream( new  StringReader(response));
					Log.w("DynamicMenuFragment","Parse XML Start");
					xr.parse(inStream);
					Log.w("DynamicMenuFragment","Parse XML Finish");
					// Items are copied into the existing list rather than replacing it, because
					// m_adapter holds a reference to that list.
					for (RCDynamicItem i : myXMLHandler.getItemsList()) {
						items.add(i);
					}
					
					Log.w("DynamicMenuFragment","Parse XML Copy Finished");
					DynamicMenuFragment.this.setListShownWithAnimation(true);
					
					// Sections are rebuilt before notifyDataSetChanged so the adapter's section
					// index matches the new rows when it redraws.
					updateSectionsWithItems(items);
					m_adapter.notifyDataSetChanged();
					DynamicMenuFragment.this.getListView().setFastScrollEnabled(true);
				} catch (Exception e) {
					Log.w("AndroidParseXMLActivity", e);
					onRequestFailed(request);

				}
			}

			@Override
			public void onRequestFailed(HttpPost request) {
				Log.i("RCPActivity", "request failed " + request.toString());
				if (m_adapter == null)
					return; // the view is gone
				// Hides the list and spinner so the server connection error text is what the user
				// sees.
				setListShown(false);
				showSpinner(false);
				setEmptyText(getString(R.string.server_connection_error));
			}
			
			@Override
			public void onRequestOutOfMemory() {
				Log.d("DynamicMenuFragment","Out Of Memory Error");
				System.gc();
			}
	
		});
		
		request.execute();
	}
	
	/**
	 * Uses the shared session manager from MCApplication.rcp; on success the original menu request
	 * is sent with the same arguments, and on failure the connection error text is shown.
	 */
	private void getSession(final HashMap<String, String> requestArgs) {
		RecivaConnectPlus.SessionManager sessionRequest = MCApplication.rcp.getSessionManager();
    	
    	sessionRequest.setOnRequestListener(new RCPSessionListener() {
			@Override
			public void sessionCreated() {
				doRCPRequest(requestArgs);
			}

			@Override
			public void sessionCreationFailed() {
				if (m_adapter == null)
					return; // the view is gone
				setListShown(false);
				showSpinner(false);
				setEmptyText(getString(R.string.server_connection_error));
			}
		});
    	
    	sessionRequest.execute();
	}
	
	/**
	 * Parses the station callback string as semicolon-separated key=value pairs, then asks for the
	 * playlist using its command and data values. Parts that do not split into exactly two pieces
	 * are skipped; for example, "command=play;data=abc;x" gives command "play" and data "abc".
	 */
	private void getCallbackDetails(String callbackURL, final String logo) {
		  HashMap<String, String> callbackMap = new HashMap<String, String>();
		  
		  String [] ss = callbackURL.split(";");
		  for (String s : ss) {
			  String [] callbackDetail = s.split("=");
			  if (callbackDetail.length == 2) {
			      callbackMap.put(callbackDetail[0], callbackDetail[1]);
			  }
		  }
		  
		  HashMap<String, String> stationRequestArgs = new HashMap<String, String>();

		  stationRequestArgs.put("rm", "mode14");
		  stationRequestArgs.put("service", "200081");
		  // A key missing from the callback string puts null into the request map.
		  stationRequestArgs.put("command", callbackMap.get("command"));
		  stationRequestArgs.put("data", callbackMap.get("data"));

		  RCPRequest callbackRequest = MCApplication.rcp.menuRequest(stationRequestArgs);

		  callbackRequest.setOnRequestListener(new RCPRequestListener() {

				@Override
				public void onRequestCompleted(HttpPost request, String response) {
	
				   // The reply is read line by line, splitting on LF or CRLF; lines starting with
				   // # carry metadata, and every other line is tried as the stream URL, so the
				   // last line that parses as a URL wins.
				   String [] tempArray = response.split("\\r?\\n");
				   MCStation tempStation = new MCStation();
				   for (String tempString : tempArray) {
						 if  (tempString.startsWith("#")) {
						    if (tempString.startsWith("#EXTTITLE") ) {
			   					// Only the first colon splits the line, so "#EXTTITLE:News: Live"
			   					// gives the title "News: Live".
			   					int splitPoint = tempString.indexOf(':', 0);
			   					tempStation.title = tempString.substring(splitPoint+1);
						 	 } else if (tempString.startsWith("#EXTALBUMARTURL") ) {
			   					int splitPoint = tempString.indexOf(':', 0);
			   					tempStation.stationArtworkUri = tempString.substring(splitPoint+1);
						 	 } else if (tempStation.stationArtworkUri != null) {
						 		 // keeps the album art or logo already read
						 	 } else if (logo != null) {
						 		 // For other # lines, the logo from the details reply fills in the
						 		 // artwork only while none is set; a later #EXTALBUMARTURL line
						 		 // still replaces it.
						 		 tempStation.stationArtworkUri = logo;
						 	 } else {
						 		 tempStation.stationArtworkUri = null;
						 	 }
			   			} else {
			   				try {
			   					tempStation.url = new URL(tempString);
			   				} catch (MalformedURLException e) {
			   					e.printStackTrace();
			   				}
			   			}
				   }
				   Log.i("DynamicMenuFragment", "station title: " + tempStation.title);
				   if (tempStation.url == null)
					   return; // no line of the reply was a url
				   Log.i("DynamicMenuFragment", "station url: " + tempStation.url.toString());
				   
				   // stationUri is copied from the parsed URL so the station carries the address
				   // in string form as well.
				   tempStation.stationUri = tempStation.url.toString();
				   sendStationToMinxDevice(tempStation);
				}

				@Override
				public void onRequestFailed(HttpPost request) {

				}
				
				@Override
				public void onRequestOutOfMemory() {
					Log.d("DynamicMenuFragment","Out Of Memory Error");
					System.gc();
				}

		  });

		  callbackRequest.execute();
	}
	
	/**
	 * Hands the finished station to the host activity through the listener checked in onAttach.
	 */
	private void sendStationToMinxDevice(MCStation station) {
		mCallback.onStationSelected(station);
	}  
	
    private void presentDynamicMenu(String title, String id, String token, String loadString) {
    	Bundle details = new Bundle();
		Fragment fragment = new DynamicMenuFragment();
		
		details.putString("rm", "mode7");
		details.putString("dmenuid", id);
		details.putString("token", token);
		details.putString("loadString", loadString);
		details.putString("title", title);

		fragment.setArguments(details);

		switchFragment(fragment);
	}
    
    /**
     * Builds the arguments for a FilteredDynamicMenuFragment: a station list filtered by either
     * location or genre, never both, with codec and a fixed count of 500, plus numItems taken from
     * the tapped menu's load string.
     */
    private void presentFilteredDynamicMenu(String locationOrGenreID, String codec, boolean isLocation, String numItems) {
    	Bundle details = new Bundle();
		Fragment fragment = new FilteredDynamicMenuFragment();
		
		details.putString("rm", "stationlist");
		details.putString("list", "stations");

		details.putString("numItems", numItems);
		
		if (isLocation) {
			details.putString("location", locationOrGenreID);
		} else {
			details.putString("genre", locationOrGenreID);
		}

		details.putString("codec", codec);
		details.putString("count", "500");

		fragment.setArguments(details);

		switchFragment(fragment);
	}
    
    // Build HashMap that stores location of where each letter section appears (e.g. A at 0 and B at 5)
    // - Clear out previous keys and index locations on screen
    private void updateSectionsWithItems(ArrayList<RCDynamicItem> items) {
        // Both are cleared first so letters from an earlier load do not keep stale positions.
        // Example: titles "Apple", "avocado", "Banana" give A at 0 and B at 2, and sectionTitles
        // begins "A", "B".
        sectionMap.clear();
        sectionLetters.clear();
        int position = 0;
        int letterCounter = 0;
        for (RCDynamicItem item : items) {
            String startingLetter = item.getTitle().substring(0, 1).toUpperCase();
            if (!sectionMap.containsKey(startingLetter) && letterCounter < sectionTitles.length) {
            	sectionMap.put(startingLetter, position);
            	sectionLetters.add(startingLetter);
            	
            	sectionTitles[letterCounter] = startingLetter;
            	letterCounter++;
            }
            position++;
        }
        
        // Called after every rebuild so the list is laid out again with the new sections.
        jiggleGrid();
        
    }
    
    /**
     * Alternates the list width between its measured width minus one and fill-parent, so each call
     * changes the layout parameters and forces a new layout; a 720-pixel list becomes 719 on one
     * call and fills its parent on the next.
     */
    private void jiggleGrid() {
    	ListView lv = getListView();
    	
    	int listViewWidth = lv.getWidth();
    	RelativeLayout.LayoutParams l;
    	if (jigged) {
    		 l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	} else {
    		int newWidth = listViewWidth - 1;
    		l = new RelativeLayout.LayoutParams(newWidth, ViewGroup.LayoutParams.FILL_PARENT);
    	}
    	
    	lv.setLayoutParams(l);
    	jigged = !jigged;
    }
    
    
    
    /**
     * Host activities must implement this; onAttach enforces it with a cast.
     */
    public interface OnDynamicMenuFragmentListener {
    	public void onStationSelected(MCStation station);
    }
    
    /**
     * Replaces the content only when hosted by MCModeChangeActivity, under the tag "mc_dynamic";
     * with no activity or any other host, the new fragment is dropped.
     */
    private void switchFragment(Fragment fragment) {
	    if (getActivity() == null)
	        return;
	    
	    if (getActivity() instanceof MCModeChangeActivity) {
	        MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
	        modeChangeActivity.switchContent(fragment, "mc_dynamic");
	    }
	}
    
    @Override
    public void onDestroyView() {
    	Log.w("DynamicMenuFragment","onDestroyView");
        super.onDestroyView();

        // Fresh collections and a null adapter mark the view as gone; the request failure handlers
        // test m_adapter for null before touching the view.
        items = new ArrayList<RCDynamicItem>();
    	m_adapter = null;
    	sectionMap = new HashMap<String, Integer>();
    	sectionLetters = new ArrayList<String>();
    	lv = null;
    }
    
    @Override
    public void onDetach() {
    	Log.w("DynamicMenuFragment","onDetach");
    	super.onDetach();
    	
    	if (getActivity() == null)
	        return;
    	
    	// Asks an MCModeChangeActivity host to remove this fragment; other hosts are left alone.
    	if (getActivity() instanceof MCModeChangeActivity) {
	        MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity) getActivity();
	        modeChangeActivity.removeFragmentFromActivity();
    	}
    }
    
	/**
	 * Lets the user pick a minimum bitrate; Ok reloads this menu with the new filter, and Cancel
	 * only closes the dialog.
	 */
	private void showBitratePressedDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
    	alertDialogBuilder.setTitle(R.string.bitrate_selection_message);

    	alertDialogBuilder
    		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();

    				HashMap<String, String> requestArgs = new HashMap<String, String>();
    				
    				Bundle args = DynamicMenuFragment.this.getArguments();
    				if (args != null) {
	    				// Rebuilds the request from the original arguments, then clears items
	    				// because doRCPRequest appends to them.
	    				copyArgs(args, requestArgs);
		    			requestArgs.put("min_bitrate", getBitrate(bitrateIndex));
		    	    	items.clear();
		    			DynamicMenuFragment.this.setListShown(false);

		    	    	doRCPRequest(requestArgs);
    				}
    			}
    		  })
    		.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog,int id) {
    				dialog.cancel();
    			}
    		})
    		.setSingleChoiceItems(R.array.bitrate_list, bitrateIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// The choice is saved as soon as it is tapped, so it persists even if Cancel is
            	// pressed afterwards.
            	bitrateIndex = item;
            	
            	SharedPreferences settings = DynamicMenuFragment.this.getActivity().getSharedPreferences("BITRATE_FILTER", Context.MODE_PRIVATE);
            	if (settings != null) {
                	SharedPreferences.Editor editor = settings.edit();        	      	
                	editor.putInt("bitrateFilterIndex", bitrateIndex);
                	editor.commit();
            	}
            }
        });
    	
    	AlertDialog alertDialog = alertDialogBuilder.create();

    	alertDialog.show();
    }
    

	/**
	 * Maps the dialog index to the min_bitrate value sent to the server; index 4 gives "128", and
	 * any index outside 0 to 7 falls back to "0".
	 */
	private String getBitrate(int id) {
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
		}
		
		return bitrate;
	}
	
	/**
	 * Simple titled message dialog; title and body are stored in the arguments bundle so they are
	 * still available if the fragment is recreated.
	 */
	public static class MCAlertDialogFragment extends SherlockDialogFragment {
	    String title;
	    String body;

	    public static MCAlertDialogFragment newInstance(String title, String body) {
	    	MCAlertDialogFragment frag = new MCAlertDialogFragment();
	        Bundle args = new Bundle();
	        args.putString("title", title);
	        args.putString("body", body);
	        frag.setArguments(args);
	        return frag;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

	        // onCreateDialog runs before onCreateView in a dialog fragment, so these fields are
	        // filled by the time onCreateView sets the title and text.
	        title = getArguments().getString("title");
	        body = getArguments().getString("body");

	        return super.onCreateDialog(savedInstanceState);
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	        getDialog().setTitle(title);

	        // The body text goes into the R.id.text view of the info_dialog layout, which is
	        // returned as the dialog's content.
	        View v = inflater.inflate(R.layout.info_dialog, container, false);

	        TextView tv = (TextView) v.findViewById(R.id.text);
	        tv.setText(body);

	        return v;
	    }
	}
}
