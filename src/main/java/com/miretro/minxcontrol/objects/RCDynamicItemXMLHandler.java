/*
 * Builds RCDynamicItem objects as SAX events arrive. An item start creates the current item from
 * its attributes, and each element's text is gathered in one buffer. The end of a title or
 * loadstring copies that text into the item, and the end of an item adds it to the list.
 */
package com.miretro.minxcontrol.objects;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a portal menu: each item element's type, id and token attributes and its title and
 * loadstring children.
 */
public class RCDynamicItemXMLHandler extends DefaultHandler {

    private final ArrayList<RCDynamicItem> items = new ArrayList<RCDynamicItem>();
    private RCDynamicItem current;
    private final StringBuilder text = new StringBuilder();

    public ArrayList<RCDynamicItem> getItemsList() {
        return items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared at every start tag, so the buffer holds only the text since the latest element
        // began.
        text.setLength(0);
        if (qName.equals("item")) {
            current = new RCDynamicItem(attributes.getValue("type"), attributes.getValue("id"), attributes.getValue("token"));
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one text node over several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Title and loadstring tags outside an item are ignored.
        if (current == null) {
            return;
        }
        if (qName.equals("title")) {
            current.setTitle(text.toString());
        } else if (qName.equals("loadstring")) {
            current.setLoadString(text.toString());
        } else if (qName.equals("item")) {
            items.add(current);
            current = null;
        }
    }
}
