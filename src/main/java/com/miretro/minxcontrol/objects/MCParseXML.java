/*
 * Works in two steps. doInBackground turns the XML text into RCStation objects, one per station
 * element, reading logo, title, url and codec through XMLParser. onPostExecute then reports the
 * list, or a failure when the text does not parse. The listener must be set before the task
 * finishes, or the result is dropped.
 */
package com.miretro.minxcontrol.objects;

import android.os.AsyncTask;

import com.miretro.minxcontrol.interfaces.MCParseXMLListener;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a portal station list off the main thread and hands the stations to the listener on it.
 */
public class MCParseXML extends AsyncTask<Void, Void, ArrayList<RCStation>> {

    private final String xml;
    private MCParseXMLListener listener;

    public MCParseXML(String xml) {
        this.xml = xml;
    }

    public void SetOnParseXMLListener(MCParseXMLListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<RCStation> doInBackground(Void... nothing) {
        XMLParser parser = new XMLParser();
        Document document = parser.getDomElement(xml);
        if (document == null) {
            // Null marks unparseable text, which onPostExecute turns into onParseFailed; an empty
            // list still counts as success.
            return null;
        }
        ArrayList<RCStation> stations = new ArrayList<RCStation>();
        // getElementsByTagName searches the whole tree, so station elements at any depth are read.
        NodeList stationNodes = document.getElementsByTagName("station");
        for (int i = 0; i < stationNodes.getLength(); i++) {
            Element element = (Element) stationNodes.item(i);
            RCStation station = new RCStation();
            // A missing child tag leaves the matching field null, as XMLParser.getValue returns
            // null for it.
            station.setLogo(parser.getValue(element, "logo"));
            RCStation.Stream stream = station.getData().getStream();
            stream.title = parser.getValue(element, "title");
            stream.url = parser.getValue(element, "url");
            stream.codec = parser.getValue(element, "codec");
            stations.add(station);
        }
        return stations;
    }

    @Override
    protected void onPostExecute(ArrayList<RCStation> stations) {
        if (listener == null) {
            return;
        }
        if (stations != null) {
            listener.onParseCompleted(stations);
        } else {
            listener.onParseFailed();
        }
    }
}
