/*
 * A clickable side-menu entry with a title and a subtitle; isSection always returns false.
 */
package com.miretro.minxcontrol.objects;

public class MCModeEntryItem implements MCModeItem {
    public final String title;
    public final String subtitle;

    public MCModeEntryItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
