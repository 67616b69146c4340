/*
 * Loads every stored station from DatabaseHandler once, when the activity is created, and shows
 * each by its title. A tapped station is passed to the host, which must implement
 * OnMCFavouriteListener. Stations played later appear only when the fragment is created again.
 */
package com.miretro.recivaconnectplus.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miretro.minxcontrol.activities.MCModeChangeActivity;
import com.miretro.minxcontrol.objects.DatabaseHandler;
import com.miretro.minxcontrol.objects.MCStation;

import java.util.ArrayList;

/**
 * Recent stations: those played from this app, newest first. Tapping one plays it again.
 */
public class MCFavouriteFragment extends ListFragment {
    OnMCFavouriteListener mCallback;
    private ArrayList<MCStation> stations;

    public interface OnMCFavouriteListener {
        public void onStationSelected(MCStation station);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnMCFavouriteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMCFavouriteListener");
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
        // Read on the main thread; the list is newest first, so position 0 is the latest play.
        stations = new DatabaseHandler(getActivity()).getAllStations();
        setListAdapter(new ArrayAdapter<MCStation>(getActivity(), android.R.layout.simple_list_item_1, stations));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // stations is the list the adapter shows, so the position maps straight to the station.
        mCallback.onStationSelected(stations.get(position));
    }
}
