/*
 * Receives the stations parsed from a portal list, or a parse failure.
 */
package com.miretro.minxcontrol.interfaces;

import com.miretro.minxcontrol.objects.RCStation;

import java.util.ArrayList;

public interface MCParseXMLListener {
    public void onParseCompleted(ArrayList<RCStation> stations);
    public void onParseFailed();
}
