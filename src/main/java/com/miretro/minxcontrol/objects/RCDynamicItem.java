/*
 * Holds one portal menu row. Type, id and token are fixed at construction, while title and
 * loadString start null until the package-private setters are called by RCDynamicItemXMLHandler.
 */
package com.miretro.minxcontrol.objects;

/**
 * One row of a portal menu: a submenu ("menu") or a station ("station").
 */
public class RCDynamicItem {
    private String type;
    private String id;
    private String token;
    private String title;
    private String loadString;

    public RCDynamicItem(String type, String id, String token) {
        this.type = type;
        this.id = id;
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    public String getLoadString() {
        return loadString;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setLoadString(String loadString) {
        this.loadString = loadString;
    }

    @Override
    public String toString() {
        return title;
    }
}
