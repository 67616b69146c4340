/*
 * Lists speakers from one static list shared by all instances. addDeviceToDeviceList appends and
 * redraws, removeDeviceFromDeviceList deletes by MAC, and checkDeviceMacIsNotInArray lets callers
 * avoid adding the same MAC twice. The adapter exists only after onActivityCreated, so before that
 * updateList does nothing while the list still fills. A row click saves the device's name and ip
 * to the LAST_CONNECTED_DEVICE preferences and passes the ip to the host activity, which must
 * implement OnDeviceSelected.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.MCMinxDevice;

import java.util.ArrayList;

/**
 * The speakers found so far, one row each with name and address. Choosing one saves it as the
 * last connected device and hands its address to the activity.
 */
public class MCDisplayDevicesFragment extends ListFragment {
    /**
     * Set in onAttach from the host activity.
     */
    OnDeviceSelected mCallback;

    /**
     * Shared by every instance: DeviceListActivity replaces this fragment on every device found
     * and fills it before its view exists, and the side menu's Devices screen lists the same
     * speakers.
     */
    static final ArrayList<MCMinxDevice> devices = new ArrayList<MCMinxDevice>();

    private ArrayAdapter<MCMinxDevice> adapter;

    public interface OnDeviceSelected {
        public void deviceSelected(String ip);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clear message if the host does not implement the callback.
        try {
            mCallback = (OnDeviceSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDeviceSelected");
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter wraps the shared list itself, so later additions appear after
        // notifyDataSetChanged.
        adapter = new ArrayAdapter<MCMinxDevice>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates the two-line layout and fills text1 from toString; both
                // texts are then replaced with the name and ip.
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).name);
                ((TextView) v.findViewById(android.R.id.text2)).setText(getItem(position).ip);
                return v;
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the shared list directly, matching the adapter built over it.
        MCMinxDevice device = devices.get(position);
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("LAST_CONNECTED_DEVICE", Context.MODE_PRIVATE).edit();
        editor.putString("name", device.name);
        editor.putString("ip", device.ip);
        // commit writes before returning, so the saved device is stored by the time the callback
        // runs.
        editor.commit();
        mCallback.deviceSelected(device.ip);
    }

    public boolean checkDeviceMacIsNotInArray(String mac) {
        for (MCMinxDevice device : devices) {
            // The comparison is exact and case-sensitive, so differently formatted MACs count as
            // different speakers.
            if (device.mac.equals(mac)) {
                return false;
            }
        }
        return true;
    }

    public void addDeviceToDeviceList(MCMinxDevice device) {
        devices.add(device);
        updateList();
    }

    public void removeDeviceFromDeviceList(MCMinxDevice device) {
        // Walks backward so that removing an index does not skip the next entry, and every entry
        // with that MAC goes; this does not redraw, which updateList does.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).mac.equals(device.mac)) {
                devices.remove(i);
            }
        }
    }

    public void updateList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
