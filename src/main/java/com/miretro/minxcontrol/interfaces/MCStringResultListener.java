/*
 * Callback for a request that yields a string, or fails.
 */
package com.miretro.minxcontrol.interfaces;

public interface MCStringResultListener {
    public void requestFailed();
    public void didReturnStringResult(String result);
}
