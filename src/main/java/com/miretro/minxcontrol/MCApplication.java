package com.miretro.minxcontrol;

import android.app.Application;

import com.miretro.minxcontrol.objects.MCHttpRequest;
import com.miretro.recivaconnectplus.framework.RecivaConnectPlus;
import com.zubhium.ZubhiumSDK;

/**
 * Holds what the screens share: the speaker volume last read or set, the update SDK and the radio
 * portal client. The portal and registration addresses are settings in the string resources.
 */
public class MCApplication extends Application {

    public int currentVolume = 0;
    public static ZubhiumSDK sdk;
    public static RecivaConnectPlus rcp;

    @Override
    public void onCreate() {
        super.onCreate();
        sdk = new ZubhiumSDK();
        rcp = new RecivaConnectPlus(getString(R.string.portal_url));
        MCHttpRequest.registrationUrl = getString(R.string.registration_url);
    }
}
