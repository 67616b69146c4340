/*
 * Activity showing the EQ preset layout with no window title; the title feature must be requested
 * before setContentView.
 */
package com.miretro.minxcontrol.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.miretro.minxcontrol.R;

public class MCEqPresetActivity extends FragmentActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_eq_preset);
    }
}
