/*
 * Screen shown during a speaker search that hands its two buttons to the hosting activity through
 * OnChangeDevice. onAttach casts the activity before onCreateView wires the buttons, so every
 * click relies on mCallback having been set. Change device calls changeDevice at once, while
 * connect by address first opens a dialog and passes its three trimmed fields to connectWithIP
 * only when Connect is pressed.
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
import android.widget.EditText;

import com.miretro.minxcontrol.R;

/**
 * Shown while speakers are searched for. "Change device" lists the speakers found instead of
 * reconnecting to the saved one; "connect by address" takes an ip, a name and an optional MAC.
 */
public class MCSearchingDevicesFragment extends Fragment {
    /**
     * The hosting activity, cast in onAttach; each click handler calls through it.
     */
    OnChangeDevice mCallback;

    public interface OnChangeDevice {
        public void changeDevice();
        public void connectWithIP(String ip, String name, String mac);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnChangeDevice) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name, so a host lacking the interface fails when the
            // fragment attaches rather than on the first click.
            throw new ClassCastException(activity.toString() + " must implement OnChangeDevice");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.searching_devices_fragment, container, false);
        v.findViewById(R.id.change_device_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.changeDevice();
            }
        });
        v.findViewById(R.id.connect_by_address_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConnectDialog();
            }
        });
        return v;
    }

    private void showConnectDialog() {
        // Inflated with no parent because the dialog hosts the view; final so the positive-button
        // listener can read its fields later.
        final View form = getActivity().getLayoutInflater().inflate(R.layout.connect_dialog, null);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.connect_by_address)
                .setView(form)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty MAC field arrives as an empty string, not null.
                        mCallback.connectWithIP(text(form, R.id.connect_ip), text(form, R.id.connect_name), text(form, R.id.connect_mac));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private static String text(View form, int id) {
        // Each id must name an EditText in the form, or the cast throws; surrounding whitespace is
        // trimmed.
        return ((EditText) form.findViewById(id)).getText().toString().trim();
    }
}
