/*
 * Builds the now-playing view with its own MCCommunicationManager, starts two queries for the
 * station name and play state whose answers fill the view, and wires three buttons. The play
 * toggle sends play or stop and updates the view at once without waiting for the speaker. Saving
 * shows a ten-item preset picker and passes the chosen index to the host. Playing here asks for
 * the current stream uri and gives it to the host. The host must implement
 * OnMCNowPlayingFragmentListener.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.R;
import com.miretro.minxcontrol.interfaces.MCPlaybackStateResultListener;
import com.miretro.minxcontrol.interfaces.MCStringResultListener;
import com.miretro.minxcontrol.objects.MCCommunicationManager;
import com.miretro.minxcontrol.objects.MCCommunicationManager.PLAYBACK_STATE;

/**
 * What the speaker plays now: the station name and play state, a play/stop control, saving the
 * station to a preset (1-10, passed on zero-based) and playing its stream on the phone.
 */
public class MCNowPlayingFragment extends Fragment {
    /**
     * Set in onAttach from the host activity.
     */
    OnMCNowPlayingFragmentListener mCallback;
    private MCCommunicationManager manager;
    private TextView stationName;
    private TextView playState;
    private ToggleButton playButton;

    public interface OnMCNowPlayingFragmentListener {
        public void onSaveCurrentStationToPreset(int preset);
        public void onPlayStreamLocally(String streamUrl);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnMCNowPlayingFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMCNowPlayingFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only an MCModeChangeActivity host is told to drop this fragment.
        if (getActivity() instanceof MCModeChangeActivity) {
            ((MCModeChangeActivity) getActivity()).removeFragmentFromActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        manager = new MCCommunicationManager();
        View v = inflater.inflate(R.layout.now_playing_fragment, container, false);
        stationName = (TextView) v.findViewById(R.id.now_playing_station);
        playState = (TextView) v.findViewById(R.id.now_playing_state);
        playButton = (ToggleButton) v.findViewById(R.id.now_playing_play_button);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already holds the new state, because ToggleButton flips before its
                // click listener runs.
                boolean play = playButton.isChecked();
                manager.setPlayback(play ? PLAYBACK_STATE.PLAY_STATE : PLAYBACK_STATE.STOP_STATE);
                // The view shows the new state at once; no answer from the speaker is awaited.
                showPlayState(play);
            }
        });
        v.findViewById(R.id.now_playing_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveToPresetDialog();
            }
        });
        v.findViewById(R.id.now_playing_play_here_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manager.getCurrentStationUri(new MCStringResultListener() {
                    // A failed uri lookup is ignored, so the button simply does nothing.
                    @Override
                    public void requestFailed() {
                    }

                    @Override
                    public void didReturnStringResult(String result) {
                        mCallback.onPlayStreamLocally(result);
                    }
                });
            }
        });

        // The two queries run independently, and each field keeps its layout text until its answer
        // arrives.
        manager.getCurrentStationName(new MCStringResultListener() {
            // On failure the station name is left as it was.
            @Override
            public void requestFailed() {
            }

            @Override
            public void didReturnStringResult(String result) {
                stationName.setText(result);
            }
        });
        manager.getIsPlaying(new MCPlaybackStateResultListener() {
            @Override
            public void requestFailed() {
            }

            @Override
            public void didReturnPlaybackStateResult(PLAYBACK_STATE result) {
                // Any state other than PLAY_STATE shows as stopped.
                showPlayState(result == PLAYBACK_STATE.PLAY_STATE);
            }
        });
        return v;
    }

    private void showPlayState(boolean playing) {
        playButton.setChecked(playing);
        // setText with a resource id picks the playing or stopped string.
        playState.setText(playing ? R.string.playing : R.string.stopped);
    }

    private void showSaveToPresetDialog() {
        // Labels 1 to 10 are for display only.
        String[] presets = new String[10];
        for (int i = 0; i < presets.length; i++) {
            presets[i] = String.valueOf(i + 1);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.save_to_preset)
                .setItems(presets, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the zero-based index: label 1 passes 0 and label 10 passes 9.
                        mCallback.onSaveCurrentStationToPreset(which);
                    }
                })
                .show();
    }
}
