/*
 * SessionManager reports each session attempt through one of these.
 */
package com.miretro.recivaconnectplus.interfaces;

public interface RCPSessionListener {
    public void sessionCreated();
    public void sessionCreationFailed();
}
