/*
 * Callback giving a string result tagged with its preset, or failure.
 */
package com.miretro.minxcontrol.interfaces;

public interface MCStringPresetResultListener {
    public void requestFailed();
    public void didReturnStringResultForPreset(Integer preset, String result);
}
