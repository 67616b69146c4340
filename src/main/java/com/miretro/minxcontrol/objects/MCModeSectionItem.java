/*
 * A side-menu header row: it holds only a title, and isSection always returns true.
 */
package com.miretro.minxcontrol.objects;

public class MCModeSectionItem implements MCModeItem {
    public final String title;

    public MCModeSectionItem(String title) {
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
