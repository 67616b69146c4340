/*
 * Pins MCListAdapter to MCStation rows; row drawing and fast-scroll section lookup come from
 * MCListAdapter unchanged.
 */
package com.miretro.minxcontrol;

import android.content.Context;

import com.miretro.minxcontrol.objects.MCStation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Station rows with letter sections, for the filtered station lists.
 */
public class MCFilteredListAdapter extends MCListAdapter<MCStation> {

    public MCFilteredListAdapter(Context context, int resource, ArrayList<MCStation> items,
            HashMap<String, Integer> sectionMap, String[] sectionTitles) {
        // The map and titles are stored by reference, so the caller's later changes to them take
        // effect.
        super(context, resource, items, sectionMap, sectionTitles);
    }
}
