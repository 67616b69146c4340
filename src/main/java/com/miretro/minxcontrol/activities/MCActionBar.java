/*
 * Activity that shows its action bar layout; selecting the home icon is consumed and does nothing,
 * and other menu items go to the superclass.
 */
package com.miretro.minxcontrol.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.miretro.minxcontrol.R;

public class MCActionBar extends SherlockActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcaction_bar);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // app icon pressed
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
}
