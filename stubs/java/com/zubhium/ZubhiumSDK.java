/*
 * Stand-in for the Zubhium update and feedback SDK, which no registry serves. The update receiver
 * is a real broadcast receiver registered on the activity, but nothing announces updates, and there
 * is no feedback service to open.
 */
package com.zubhium;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ZubhiumSDK {

    private Activity updateActivity;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    public void registerUpdateReceiver(Activity activity) {
        updateActivity = activity;
        activity.registerReceiver(updateReceiver, new IntentFilter("com.zubhium.UPDATE"));
    }

    public void unRegisterUpdateReceiver() {
        if (updateActivity != null) {
            updateActivity.unregisterReceiver(updateReceiver);
            updateActivity = null;
        }
    }

    public void openFeedbackDialog(Activity activity) {
    }
}
