package com.miretro.minxcontrol.objects;

/**
 * A speaker found on the network or typed in: its display name, address and MAC (the MAC is the
 * key that tells speakers apart).
 */
public class MCMinxDevice {
    public String name;
    public String ip;
    public String mac;

    public MCMinxDevice(String name, String ip, String mac) {
        this.name = name;
        this.ip = ip;
        this.mac = mac;
    }
}
