/*
 * Shows the license list returned by Licenses.getLicenses as rows that cannot be selected. Each
 * row shows the pair's project names, one per line, above the pair's license text. When detached
 * from an MCModeChangeActivity host, the fragment asks the host to remove it.
 */
package com.miretro.recivaconnectplus.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.miretro.minxcontrol.Licenses;
import com.miretro.minxcontrol.activities.MCModeChangeActivity;

import java.util.ArrayList;

public class LicenseFragment extends SherlockListFragment {

	/**
	 * In each pair, first is the license text and second is the list of project names it covers.
	 */
	private ArrayList<Pair<String, ArrayList<String>>> mLicenses;

	private LicenseAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mLicenses = Licenses.getLicenses(getActivity());

		// Set custom adapter
		mAdapter = new LicenseAdapter(getActivity(),
				android.R.layout.simple_list_item_1, mLicenses);
		setListAdapter(mAdapter);
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		lv.setBackgroundColor(Color.TRANSPARENT);
		lv.setCacheColorHint(Color.TRANSPARENT);
	}

	/*
	 * Flattens the licenses into one list: each license's projects followed by its text
	 */
	public ArrayList<String> generateContentFromLicenses(
			ArrayList<Pair<String, ArrayList<String>>> licenses) {
		ArrayList<String> content = new ArrayList<String>();
		// Example: a pair with projects P1 and P2 and text T adds P1, P2, T in that order.
		for (Pair<String, ArrayList<String>> license : licenses) {
			for (String licenseProject : license.second) {
				content.add(licenseProject);
			}
			content.add(license.first);
		}
		return content;
	}

	private class LicenseAdapter extends ArrayAdapter<Pair<String, ArrayList<String>>> {

		ArrayList<Pair<String, ArrayList<String>>> mItems;

		public LicenseAdapter(Context context, int textViewResourceId, ArrayList<Pair<String, ArrayList<String>>> objects) {
			super(context, textViewResourceId, objects);
			mItems = objects;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Returning false here and in isEnabled makes every row unclickable, so the list is
			// for reading only.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused; only when none is given is a new two-line row
			// inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(android.R.layout.simple_list_item_2, null);
			}

			Pair<String, ArrayList<String>> license = mItems.get(position);
			
			// Do the upper text
			StringBuffer sb = new StringBuffer();
			for (String licenseProject : license.second) {
				// A trailing newline follows every project name, including the last one.
				sb.append(licenseProject + "\n");
			}
			TextView tt = (TextView) v.findViewById(android.R.id.text1);
			tt.setText(sb.toString());
			
			// Do the lower text
			TextView bt = (TextView) v.findViewById(android.R.id.text2);
			bt.setText(license.first);

			return v;
		}

	}
	
	@Override
	public void onDetach() {
		Log.w("LicenseFragment", "onDetach");
		super.onDetach();
		
		// After super.onDetach there may be no activity, so the removal request is skipped in that
		// case.
		if (getActivity()==null) return;

		if (getActivity() instanceof MCModeChangeActivity) {
			
			MCModeChangeActivity modeChangeActivity = (MCModeChangeActivity)getActivity();
			modeChangeActivity.removeFragmentFromActivity();
		}
	}
	
}
