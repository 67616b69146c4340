package com.miretro.minxcontrol.objects;

/**
 * A row of the side menu: a section header or an entry.
 */
public interface MCModeItem {
    public boolean isSection();
}
