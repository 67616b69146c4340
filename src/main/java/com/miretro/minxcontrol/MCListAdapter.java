/*
 * Draws each item's toString in the row layout's text view and answers the list's fast-scroll
 * queries from the section map and title array passed in. Sections are the leading non-null
 * titles. A section's position comes from the map, and a position's section is the last one whose
 * start is at or before it. The map and array are kept by reference, so the owner's later changes
 * show without a new adapter.
 */
package com.miretro.minxcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * List rows showing each item's text, with the fast-scroll sections that the owning fragment keeps
 * in sectionMap (first letter to first position) and sectionTitles (letters in order, then nulls).
 */
public class MCListAdapter<T> extends ArrayAdapter<T> implements SectionIndexer {

    private final int resource;
    private final HashMap<String, Integer> sectionMap;
    private final String[] sectionTitles;

    public MCListAdapter(Context context, int resource, ArrayList<T> items,
            HashMap<String, Integer> sectionMap, String[] sectionTitles) {
        super(context, resource, items);
        this.resource = resource;
        this.sectionMap = sectionMap;
        this.sectionTitles = sectionTitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        ((TextView) v.findViewById(R.id.text)).setText(getItem(position).toString());
        return v;
    }

    @Override
    public Object[] getSections() {
        int count = 0;
        // Counts titles up to the first null, so trailing nulls in a fixed-size array are not
        // shown as sections.
        while (count < sectionTitles.length && sectionTitles[count] != null) {
            count++;
        }
        return Arrays.copyOf(sectionTitles, count);
    }

    @Override
    public int getPositionForSection(int section) {
        // An out-of-range section, or a letter with no map entry, gives position 0.
        Integer position = section < sectionTitles.length ? sectionMap.get(sectionTitles[section]) : null;
        return position == null ? 0 : position;
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Keeps the last section whose start is at or before position; with starts A 0, B 5 and C
        // 9, position 7 gives section 1.
        for (int i = 0; i < sectionTitles.length && sectionTitles[i] != null; i++) {
            Integer start = sectionMap.get(sectionTitles[i]);
            if (start != null && start <= position) {
                section = i;
            }
        }
        return section;
    }
}
