package com.miretro.minxcontrol.objects;

import java.io.Serializable;
import java.net.URL;

/**
 * A radio station as handed to the speaker. The MIME type is empty, not null, until a list sets
 * it, because the speaker is always told one. The preset is "" until a preset slot is chosen.
 */
public class MCStation implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String stationUri;
    public String mimeType = "";
    public String stationArtworkUri;
    public URL url;
    private String preset = "";

    public String getTitle() {
        return title;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = String.valueOf(preset);
    }

    @Override
    public String toString() {
        return title;
    }
}
