/*
 * Callback for an input-source request: the source, or a failure.
 */
package com.miretro.minxcontrol.interfaces;

import com.miretro.minxcontrol.objects.MCCommunicationManager.INPUT_SOURCE;

public interface MCSourceResultListener {
    public void requestFailed();
    public void didReturnSourceResult(INPUT_SOURCE result);
}
