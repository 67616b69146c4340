/*
 * Callback for a playback-state request: the state on success, or a failure.
 */
package com.miretro.minxcontrol.interfaces;

import com.miretro.minxcontrol.objects.MCCommunicationManager.PLAYBACK_STATE;

public interface MCPlaybackStateResultListener {
    public void requestFailed();
    public void didReturnPlaybackStateResult(PLAYBACK_STATE result);
}
