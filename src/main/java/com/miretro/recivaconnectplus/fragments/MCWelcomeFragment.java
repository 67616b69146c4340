/*
 * First-screen fragment whose single search button asks the hosting activity to start the speaker
 * search through OnSearchForDevicesStarted. onAttach casts the activity to that interface and
 * throws at attach time if it is missing, and onCreateView wires the button to the stored
 * callback.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.minxcontrol.R;

/**
 * First screen when no speaker was saved: its button starts the search for speakers.
 */
public class MCWelcomeFragment extends Fragment {
    OnSearchForDevicesStarted mCallback;

    public interface OnSearchForDevicesStarted {
        public void startSearch();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnSearchForDevicesStarted) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSearchForDevicesStarted");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.welcome_fragment, container, false);
        v.findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Safe to call here because the fragment lifecycle runs onAttach before
                // onCreateView.
                mCallback.startSearch();
            }
        });
        return v;
    }
}
