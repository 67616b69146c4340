package com.miretro.minxcontrol.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.miretro.minxcontrol.R;

/**
 * A plain activity that shows the activity_mctest layout and its menu.
 */
public class MCTestActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mctest);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_mctest, menu);
		// Returning true makes the menu display.
		return true;
	}

}
