/*
 * Base sliding-menu activity that takes over the hardware volume keys to set the speaker's volume.
 * Each key press changes app.currentVolume, the level held on the shared MCApplication, within 0
 * to 28, sends it through the static MCCommunicationManager, and shows one reused Toast. That
 * Toast carries a custom view with a progress bar and a speaker icon chosen by level.
 */
package com.miretro.minxcontrol.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.miretro.minxcontrol.MCApplication;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class MCCustomActivity extends SlidingFragmentActivity {

    static final String TAG = "MCCustomActivity";
    /**
     * Static, so the instance made by the most recently created subclass activity is the one every
     * instance uses.
     */
    static MCCommunicationManager manager;
    public MCApplication app;

    /**
     * Key presses keep the volume within VOLUME_MIN to VOLUME_MAX, that is 0 to 28.
     */
    private static Integer VOLUME_MAX = 28;
    private static Integer VOLUME_MIN = 0;
    /**
     * One toast is created once and reused, so rapid presses update a single overlay instead of
     * queueing new ones.
     */
    private Toast mToastText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = new MCCommunicationManager();
        app = (MCApplication) getApplication();
        mToastText = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        mToastText.setGravity(Gravity.CENTER,0,0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = false;

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Only key-down events change the volume; holding the key sends repeated key-down
                // events, so the level keeps stepping.
                if (action == KeyEvent.ACTION_DOWN) {
                    Log.i(TAG, "VOLUME UP");
                    increaseVolume();
                    showDeterminateVolumeToast(app.currentVolume);
                }
                // Both the down and the up event are consumed, so the phone's own media volume is
                // left unchanged.
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    decreaseVolume();
                    showDeterminateVolumeToast(app.currentVolume);
                }
                handled = true;
                break;
            default:
                handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    private void showDeterminateVolumeToast(Integer volume){
        View layout = null;

        // Check the toast view ID to use it later for comparison
        if (mToastText.getView() == null || mToastText.getView().getId() != 3) {
            LayoutInflater inflater = getLayoutInflater();
            layout = inflater.inflate(R.layout.volume_overlay, (ViewGroup) findViewById(R.id.volume_overlay_root));

            ImageView image = (ImageView) layout.findViewById(R.id.image);
            // Icon thresholds: 0 shows the muted speaker, 1 to 9 the first level, 10 to 18 the
            // second, and 19 or more the third, so 15 shows speaker2.
            if (volume == 0) {
                image.setImageResource(R.drawable.speaker);
            } else if (volume < 10) {
                image.setImageResource(R.drawable.speaker1);
            } else if (volume < 19) {
                image.setImageResource(R.drawable.speaker2);
            } else {
                image.setImageResource(R.drawable.speaker3);
            }

            // Set the current toast view ID to 3
            layout.setId(3);
            ProgressBar progress = (ProgressBar) layout.findViewById(R.id.volumeProgressBar);
            progress.setVisibility(View.VISIBLE);
            // The progress bar's range comes from the volume_overlay layout; the value set is the
            // raw level, from 0 to 28 when changed by keys.
            progress.setProgress(volume);

            mToastText.setDuration(Toast.LENGTH_SHORT);
            mToastText.setView(layout);
            layout.requestFocus();
        } else {
            //see if we can use the existing toast
            layout = mToastText.getView();

            ImageView image = (ImageView) layout.findViewById(R.id.image);
            ProgressBar progress = (ProgressBar) layout.findViewById(R.id.volumeProgressBar);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(volume);

            if (volume == 0) {
                image.setImageResource(R.drawable.speaker);
            } else if (volume < 10) {
                image.setImageResource(R.drawable.speaker1);
            } else if (volume < 19) {
                image.setImageResource(R.drawable.speaker2);
            } else {
                image.setImageResource(R.drawable.speaker3);
            }
        }

        mToastText.show();
    }
    public void setVolume(int volume) {
        // Stores and sends the value as given; the 0 to 28 bounds are applied only by the key
        // handlers below.
        app.currentVolume = volume;
        manager.setVolume(volume);
    }

    private void increaseVolume() {
        // At 28 nothing is sent, but the toast still shows; from 27, the pre-increment stores 28
        // and sends 28.
        if (app.currentVolume < VOLUME_MAX) {
            manager.setVolume(++app.currentVolume);
        }
    }

    private void decreaseVolume() {
        // At 0 nothing is sent; otherwise the stored level drops by one before it is sent.
        if (app.currentVolume > VOLUME_MIN) {
            manager.setVolume(--app.currentVolume);
        }
    }

}
