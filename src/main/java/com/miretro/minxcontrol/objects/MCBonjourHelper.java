package com.miretro.minxcontrol.objects;

/**
 * Named by DeviceListActivity for its bonjourHelper field; the mDNS work itself is done there with
 * JmDNS.
 */
public class MCBonjourHelper {
}
