/*
 * RCPRequest calls one of these on the main thread for each finished request.
 */
package com.miretro.recivaconnectplus.interfaces;

import org.apache.http.client.methods.HttpPost;

public interface RCPRequestListener {
    public void onRequestCompleted(HttpPost request, String response);
    public void onRequestFailed(HttpPost request);
    public void onRequestOutOfMemory();
}
