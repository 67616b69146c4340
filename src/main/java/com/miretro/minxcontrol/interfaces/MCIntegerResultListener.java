/*
 * Callback for a request that yields an integer, or fails.
 */
package com.miretro.minxcontrol.interfaces;

public interface MCIntegerResultListener {
    public void requestFailed();
    public void didReturnIntegerResult(Integer result);
}
