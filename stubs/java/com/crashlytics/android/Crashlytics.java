/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry serves. It only offers the
 * call the app makes at start; no reports are collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
