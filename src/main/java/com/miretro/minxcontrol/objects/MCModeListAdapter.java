/*
 * Uses isSection to pick one of two row kinds. Section rows are bold, coloured, single-line text
 * that can't be clicked, and entry rows show a title and subtitle in a two-line layout. The two
 * view types keep the list from handing a header's recycled view to an entry or the reverse, and
 * the casts in getView rely on this.
 */
package com.miretro.minxcontrol.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Side menu rows: section headers, which can't be clicked, and entries with a title and a subtitle.
 */
public class MCModeListAdapter extends ArrayAdapter<MCModeItem> {

    public MCModeListAdapter(Context context, ArrayList<MCModeItem> items) {
        // ArrayAdapter's own view creation is bypassed because getView is overridden, so no layout
        // id is needed.
        super(context, 0, items);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is for headers and 1 for entries; both must stay below getViewTypeCount's 2.
        return getItem(position).isSection() ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False tells the list that some rows, the headers, are disabled, so it asks isEnabled for
        // each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MCModeItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (item.isSection()) {
            // Here convertView is a recycled header, because the view types keep headers and
            // entries apart.
            TextView header = (TextView) (convertView != null ? convertView
                    : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
            header.setText(((MCModeSectionItem) item).title);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setTextColor(Color.parseColor("#FFB74D"));
            return header;
        }
        // Here convertView is a recycled two-line entry row, so text1 and text2 exist.
        View v = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        MCModeEntryItem entry = (MCModeEntryItem) item;
        TextView title = (TextView) v.findViewById(android.R.id.text1);
        TextView subtitle = (TextView) v.findViewById(android.R.id.text2);
        title.setText(entry.title);
        title.setTextColor(Color.WHITE);
        subtitle.setText(entry.subtitle);
        subtitle.setTextColor(Color.LTGRAY);
        return v;
    }
}
