/*
 * Feeds a grid of preset cells: getCount, getItem, getItemId and getView each pass a cell position
 * through presetForCell, which skips the spacer cell that spacerCell picks from the column count.
 * getView shows the preset's title, or its one-based number when the title is null, and its
 * artwork from the artwork map. A url not yet in the map gets a null entry and an ArtworkTask,
 * whose bitmap later replaces the null and redraws the grid. The public urls and titles arrays are
 * only read here, and only indexes 0 to 9 are ever shown.
 */
package com.miretro.minxcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * The presets grid: one cell per preset with its artwork and title. With 3 columns cell 9, and with
 * 4 columns cell 8, is an empty spacer that centres the last row, so the cells after it show the
 * preset one below their position, as MCPresetsFragment's click handlers map them.
 */
public class ImageAdapter extends BaseAdapter {

    /**
     * Ten preset cells; getCount adds one when a spacer is in use, giving 11.
     */
    private static final int PRESETS_SHOWN = 10;

    public String[] urls = new String[11];
    public String[] titles = new String[11];

    private final Context context;
    /**
     * Stays -1 until setNumberOfColumns is called, so spacerCell returns -1, there is no spacer
     * cell and getCount is 10.
     */
    private int numberOfColumns = -1;
    /**
     * Keyed by url; a key present with a null value marks a fetch in flight or one that failed, so
     * getView never starts a second task for that url.
     */
    private final HashMap<String, Bitmap> artwork = new HashMap<String, Bitmap>();

    public ImageAdapter(Context context) {
        this.context = context;
    }

    public void setNumberOfColumns(int columns) {
        // Redraws only when the count changes, since both the spacer position and getCount depend
        // on it.
        if (columns != numberOfColumns) {
            numberOfColumns = columns;
            notifyDataSetChanged();
        }
    }

    private int spacerCell() {
        // With 3 columns, cells 9 and 10 form a fourth row, so the spacer at 9 pushes the last
        // preset into the middle column. With 4 columns, the spacer at 8 puts the last two presets
        // in the middle two columns of the third row.
        return numberOfColumns == 3 ? 9 : numberOfColumns == 4 ? 8 : -1;
    }

    private int presetForCell(int position) {
        int spacer = spacerCell();
        // Example with 3 columns: position 10 gives preset 9, while positions 0 to 8 map to
        // themselves.
        return spacer >= 0 && position > spacer ? position - 1 : position;
    }

    @Override
    public int getCount() {
        return spacerCell() >= 0 ? PRESETS_SHOWN + 1 : PRESETS_SHOWN;
    }

    @Override
    public Object getItem(int position) {
        return titles[presetForCell(position)];
    }

    @Override
    public long getItemId(int position) {
        return presetForCell(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // With no spacer, spacerCell is -1 and every position is enabled.
        return position != spacerCell();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.preset_item, parent, false);
        }
        if (position == spacerCell()) {
            cell.setVisibility(View.INVISIBLE);
            return cell;
        }
        // A recycled cell may have been the invisible spacer, so it is made visible again.
        cell.setVisibility(View.VISIBLE);
        int preset = presetForCell(position);
        ((TextView) cell.findViewById(R.id.preset_title)).setText(titles[preset] != null ? titles[preset] : String.valueOf(preset + 1));

        ImageView image = (ImageView) cell.findViewById(R.id.preset_image);
        String url = urls[preset];
        // A null url, or a url whose fetch is pending or failed, falls through to the placeholder.
        Bitmap bitmap = url != null ? artwork.get(url) : null;
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.presets);
            if (url != null && !artwork.containsKey(url)) {
                // The null entry goes in before the task starts, so later getView calls for the
                // same url see containsKey true and queue no second fetch.
                artwork.put(url, null);
                // THREAD_POOL_EXECUTOR lets several artwork fetches run at once instead of one
                // after another on AsyncTask's default serial executor.
                new ArtworkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }
        return cell;
    }

    /** Fetches one artwork url; a failed fetch keeps the placeholder for that url. */
    private class ArtworkTask extends AsyncTask<String, Void, Bitmap> {
        private String url;

        @Override
        protected Bitmap doInBackground(String... params) {
            // Set on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            url = params[0];
            try {
                InputStream in = new URL(url).openStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Any failure, such as a bad url or an unreachable host, yields null, as does
                // undecodable image data; the map keeps its null entry, so this url is not fetched
                // again.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // Replacing the null entry makes getView show the bitmap on the redraw that
                // notifyDataSetChanged triggers.
                artwork.put(url, bitmap);
                notifyDataSetChanged();
            }
        }
    }
}
