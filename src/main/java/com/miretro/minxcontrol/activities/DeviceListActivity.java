/*
 * Finds compatible speakers on the local Wi-Fi network with multicast DNS and connects to the one
 * the user picks or last used. After a tutorial, shown while the "displayHelp" preference is true,
 * the flow goes to a welcome screen when no device name is saved, or straight to a search. A
 * search runs startProbe on a background thread, which starts JmDNS listening for TYPE; JmDNS
 * callbacks turn matching services into local "deviceFound" and "deviceRemoved" broadcasts. The
 * receivers either connect to the saved device or list the device in a fragment. A successful
 * connection through MCCommunicationManager opens MCModeChangeActivity; static zeroConf and mLock
 * hold the running probe between calls.
 */
package com.miretro.minxcontrol.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.interfaces.MCIntegerResultListener;
import com.miretro.minxcontrol.objects.MCBonjourHelper;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.miretro.minxcontrol.objects.MCMinxDevice;
import com.miretro.recivaconnectplus.fragments.MCDisplayDevicesFragment;
import com.miretro.recivaconnectplus.fragments.MCSearchingDevicesFragment;
import com.miretro.recivaconnectplus.fragments.MCTutorialFragment;
import com.miretro.recivaconnectplus.fragments.MCWelcomeFragment;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DeviceListActivity extends SherlockFragmentActivity implements ServiceListener,
    View.OnClickListener,
    AdapterView.OnItemClickListener,
    MCWelcomeFragment.OnSearchForDevicesStarted,
    MCDisplayDevicesFragment.OnDeviceSelected,
    MCSearchingDevicesFragment.OnChangeDevice{
    static final String TAG = "DeviceListActivity";

    TextView deviceStatusTextView, deviceTextView;
    ProgressBar progressSpinner;
    /**
     * Static so getZeroConf can hand the running instance to other classes; set by startProbe and
     * cleared by stopProbe's closing thread.
     */
    private static JmDNS zeroConf = null;
    private static WifiManager.MulticastLock mLock = null;
    ListView deviceListView;
    private MCCommunicationManager manager;
    MCBonjourHelper bonjourHelper;
    ArrayAdapter<MCMinxDevice> deviceAdapter;
    MCDisplayDevicesFragment displayDevicesFragment;
    MCWelcomeFragment welcomeFragment;
    String lastDeviceName = "";
    String lastDeviceIp = "";
    boolean backFromTutorial = false;
    /**
     * The RAOP (AirPlay audio) service type that discovery listens for.
     */
    public final static String TYPE = "_raop._tcp.local.";

    static ArrayList<MCMinxDevice> deviceArray = new ArrayList<MCMinxDevice>();
    // The resolved info of each reported service, by service name: a goodbye's event may carry none.
    private final ConcurrentHashMap<String, ServiceInfo> resolvedServices = new ConcurrentHashMap<String, ServiceInfo>();

    boolean saveState = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this); // Crashlytics
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        manager = new MCCommunicationManager();
        setContentView(R.layout.device_activity);

        progressSpinner = (ProgressBar) findViewById(R.id.deviceProgressSpinner);
        deviceTextView = (TextView) findViewById(R.id.device_status);

        // Both receivers stay registered for the activity's whole life and are unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverDeviceFound, new IntentFilter("deviceFound"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverDeviceRemoved, new IntentFilter("deviceRemoved"));

        Log.d(TAG, Build.FINGERPRINT);

        // Emulator builds have fingerprints starting with "generic" and connect directly to the
        // test address; the help screen flow below still runs.
        if (Build.FINGERPRINT.startsWith("generic")) {
            connectToDevice(MCCommunicationManager.TEST_IP_ADDRESS);
        }

        showHelpScreen();

    }

    private void showWelcomeScreen(){
        SharedPreferences settings = getSharedPreferences("LAST_CONNECTED_DEVICE", Context.MODE_PRIVATE);
        if (settings != null) {
            // "empty" is the default for a missing key, so it means no device has been saved yet.
            lastDeviceName = settings.getString("name", "empty");
            if(lastDeviceName.contentEquals("empty")){
                // Display welcome screen
                welcomeFragment = new MCWelcomeFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.device_activity_frame, welcomeFragment);
                ft.commit();
            }
            else{
                // The saved IP is used later by receiverDeviceFound when a found device's name
                // matches lastDeviceName.
                lastDeviceIp = settings.getString("ip", "");
                setContentView(R.layout.device_activity);
                // Display Searching For Devices
                startSearch();
            }
        }
    }

    private void showHelpScreen(){
        SharedPreferences settings = getSharedPreferences("ALWAYS_DISPLAY_HELP", Context.MODE_PRIVATE);
        if (settings != null) {
            boolean displayHelp = settings.getBoolean("displayHelp", true);
            if (displayHelp) {
                Bundle configArgs = new Bundle();
                configArgs.putBoolean("options", false);
                Fragment tutorialFragment = new MCTutorialFragment();
                tutorialFragment.setArguments(configArgs);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The "mc_tutorial" tag is how removeTutorialFragment finds this fragment again.
                ft.add(R.id.device_activity_frame, tutorialFragment, "mc_tutorial");
                ft.addToBackStack(null);
                ft.commit();
            }
            else {
                // With help turned off, the tutorial is skipped and the welcome or search flow
                // starts at once.
                showWelcomeScreen();
            }
        }
    }

    private void connectToDevice(String ip) {
        manager.setIPAddress(ip);
        // A result of 1 counts as connected and opens the mode screen; any other value, or a
        // failed request, shows the failure dialog.
        manager.connectToMinxDevice(new MCIntegerResultListener() {
            @Override
            public void requestFailed() {
                showConnectionFailedDialog();
            }
            @Override
            public void didReturnIntegerResult(Integer result) {
                if (result == 1) {
                    Intent app = new Intent(DeviceListActivity.this, MCModeChangeActivity.class);
                    startActivity(app);

                } else {
                    showConnectionFailedDialog();
                }
            }
        });
    }

    private void displayFoundDevices(){
        Bundle configArgs = new Bundle();
        configArgs.putBoolean("options", false);
        // Each call builds a new list fragment and replaces whatever is in the frame.
        displayDevicesFragment = new MCDisplayDevicesFragment();
        displayDevicesFragment.setArguments(configArgs);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.device_activity_frame, displayDevicesFragment);
        ft.commit();
    }

    private void showConnectionFailedDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.connection_failed);
        alertDialogBuilder
                .setMessage(R.string.cant_connect)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDeviceFound);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverDeviceRemoved);
        // Closes discovery and releases the multicast lock, matching the receivers unregistered
        // just above.
        stopProbe();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Discovery stops and the multicast lock is released while the activity is paused.
        stopProbe();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    protected void startProbe() throws Exception {
        // Closing any earlier instance and lock first keeps one JmDNS and one lock acquisition at
        // a time, so each reference-counted acquire has a matching release.
        if (zeroConf != null || mLock != null) {
            stopProbe();
        }

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiinfo = wifi.getConnectionInfo();

        // Zero means Wi-Fi has no IPv4 address; then no lock is taken and no probe starts.
        int intaddr = wifiinfo.getIpAddress();
        if (intaddr != 0) {
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                    (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff)};

            InetAddress addr = InetAddress.getByAddress(byteaddr);

            Log.d(TAG, String.format("found intaddr=%d, addr=%s", intaddr, addr.toString()));

            // Android Wi-Fi may filter multicast packets; holding this lock lets mDNS replies
            // reach the app while the probe runs.
            mLock = wifi.createMulticastLock("Airplay_lock");
            mLock.setReferenceCounted(true);
            mLock.acquire();
            // InetAddress.toString gives "hostname/address", and that string becomes the JmDNS
            // instance name.
            String hostname = InetAddress.getByName(addr.getHostName()).toString();
            zeroConf = JmDNS.create(addr, hostname);

            // From here JmDNS calls serviceAdded, serviceResolved and serviceRemoved on its own
            // threads.
            zeroConf.addServiceListener(TYPE, this);
        }
    }

    protected void stopProbe() {
        if (zeroConf != null) {
            zeroConf.unregisterAllServices();
            final JmDNS closing = zeroConf;
            // JmDNS close can block, so it runs on its own thread, on the instance taken here. The
            // field is cleared after close returns, unless a new probe has replaced it.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        closing.close();

                    } catch (IOException e) {
                        Log.d(TAG, "Failed to close jmdns");
                        e.printStackTrace();
                    }
                    if (zeroConf == closing) {
                        zeroConf = null;
                    }
                }
            }).start();
        }
        if (mLock != null) {
            // The lock is reference counted, so this single release balances the single acquire in
            // startProbe.
            mLock.release();
            mLock = null;
        }
    }

    /**
     * Returns null when no probe is running or after the closing thread has cleared the field.
     */
    public static JmDNS getZeroConf() {
        return zeroConf;
    }

    public void serviceAdded(ServiceEvent event) {
        String name = event.getName();
        Log.w(TAG, String.format("serviceAdded %s\n", name));
        // Asks JmDNS to resolve the service with a 1 ms wait; the full details arrive later
        // through serviceResolved.
        zeroConf.requestServiceInfo(event.getType(), event.getName(), 1);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        String name = event.getName();
        Log.w(TAG, String.format("serviceRemoved %s\n", name));

        // The device has been removed from the network for some reason, remove
        // from array and update display.
        ServiceInfo minxService = event.getInfo();
        if (!minxService.hasData() && resolvedServices.containsKey(name)) {
            minxService = resolvedServices.get(name);
        }
        // Only services whose "am" property is one of these four model strings produce a
        // broadcast.
        String model = minxService.getPropertyString("am");
        if ("CA631".equals(model) || "CA632".equals(model) || "AMS1".equals(model) || "AMS2".equals(model)) {
            String[] ip = minxService.getHostAddresses();
            // A removal is broadcast only when an address is known, and the first address is used
            // as given.
            if (ip.length > 0) {
                Intent intent = new Intent("deviceRemoved");

                // The service name is split at fixed positions: the first 12 characters become the
                // MAC and everything after index 12 becomes the name, so "001122334455@Kitchen"
                // gives "001122334455" and "Kitchen".
                intent.putExtra("MAC_ADDR", event.getName().substring(0, 12));
                intent.putExtra("NAME", event.getName().substring(13));
                intent.putExtra("IP_ADDR", ip[0]);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        String name = event.getName();
        Log.w(TAG, String.format("serviceResolved %s\n", name));

        // The info is read from JmDNS's cache for this type and name rather than from the event
        // itself.
        ServiceInfo minxService = event.getDNS().getServiceInfo(event.getType(), event.getName());
        String model = minxService.getPropertyString("am");
        if ("CA631".equals(model) || "CA632".equals(model) || "AMS1".equals(model) || "AMS2".equals(model)) {
            // Cached so a later goodbye for this name can still be matched to a model and address
            // in serviceRemoved.
            resolvedServices.put(name, minxService);

            String[] ip = minxService.getHostAddresses();
            if (ip.length > 0) {
                Intent intent = new Intent("deviceFound");

                intent.putExtra("MAC_ADDR", event.getName().substring(0, 12));
                intent.putExtra("NAME", event.getName().substring(13));

                // Find the non-local host address
                for (String addr : ip) {
                    if (!addr.equals("127.0.0.1")) {
                        intent.putExtra("IP_ADDR", addr);
                        break;
                    }
                }

                // LocalBroadcastManager delivers on the main thread, which lets the receivers
                // below change fragments after discovery on JmDNS threads.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }


    private BroadcastReceiver receiverDeviceFound = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("NAME");
            String ipAddr = intent.getStringExtra("IP_ADDR");
            String mac = intent.getStringExtra("MAC_ADDR");

            // When the name matches the last connected device, the stored lastDeviceIp is used
            // rather than the address carried by the broadcast.
            if (lastDeviceName.contentEquals(name)) {
                // this is the device we need to connect to in order to go to the
                // app
                connectToDevice(lastDeviceIp);

            } else {
                Log.d(TAG, "Display Devices fragment");
                // Any non-matching device swaps in the list fragment before the device is added to
                // it.
                displayFoundDevices();

                // A device is added only if the fragment does not already list its MAC, so
                // repeated resolutions of one speaker appear once.
                if (displayDevicesFragment.checkDeviceMacIsNotInArray(mac)) {
                    MCMinxDevice newDevice = new MCMinxDevice(name, ipAddr, mac);
                    displayDevicesFragment.addDeviceToDeviceList(newDevice);
                }
            }
        }
    };

    private BroadcastReceiver receiverDeviceRemoved = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("NAME");
            String ipAddr = intent.getStringExtra("IP_ADDR");
            String mac = intent.getStringExtra("MAC_ADDR");

            // Built from the broadcast's extras so the fragment can match it against the listed
            // devices.
            MCMinxDevice removedDevice = new MCMinxDevice(name, ipAddr, mac);
            // Ignored when no list fragment has been shown yet.
            if(displayDevicesFragment != null){
                displayDevicesFragment.removeDeviceFromDeviceList(removedDevice);

                displayDevicesFragment.updateList();
            }
        }
    };

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    final Runnable start = new Runnable() {
        public void run() {
            try {
                startProbe();
            } catch (Exception e) {
                Log.d(TAG, String.format("onCreate Error: %s", e.getMessage()));
            }
        }
    };

    /****************************************************
     * INTERFACE METHODS
     ****************************************************/
    @Override
    public void startSearch() {
        // Shows the searching screen at once, while the probe starts off the main thread because
        // address lookup and JmDNS startup do network work.
        MCSearchingDevicesFragment searchDevicesFragment = new MCSearchingDevicesFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.device_activity_frame, searchDevicesFragment, "search_device_fragment");
        ft.commit();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    startProbe();
                } catch (Exception e) {
                    // Any failure in startProbe is logged and leaves discovery off; the searching
                    // screen stays shown.
                    Log.d(TAG, String.format("onCreate Error: %s", e.getMessage()));
                }
            }
        });
        thread.start();
    }

    @Override
    public void deviceSelected(String ip) {
        connectToDevice(ip);
    }

    @Override
    public void changeDevice() {
        // Stop found devices from matching the last connected device name
        lastDeviceName = "clearedDeviceList";

        // Re-registers this activity as the listener for TYPE on the running probe; nothing
        // happens when no probe is running.
        if (zeroConf != null) {
            zeroConf.unregisterAllServices();
            zeroConf.addServiceListener(TYPE, this);
        }
    }

    @Override
    public void connectWithIP(String ipAddr, String name, String macAddr) {
        // Discovery stops first, so only this manually entered device is reported afterwards.
        stopProbe();
        Intent intent = new Intent("deviceFound");

        // An empty MAC is stored as "Unknown" before the device goes down the same "deviceFound"
        // path as a discovered one.
        if(macAddr.length() == 0){
            intent.putExtra("MAC_ADDR", "Unknown");
        }
        else {
            intent.putExtra("MAC_ADDR", macAddr);
        }
        intent.putExtra("NAME", name);

        intent.putExtra("IP_ADDR", ipAddr);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void removeTutorialFragment(){
        // Finds the tutorial by the tag given in showHelpScreen, removes it, then continues to the
        // welcome or search flow.
        Fragment f = getSupportFragmentManager().findFragmentByTag("mc_tutorial");
        getSupportFragmentManager().beginTransaction().remove(f).commit();
        showWelcomeScreen();
    }

}
