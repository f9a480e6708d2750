package com.valvomex.app.models;

/**
 * One row of the navigation drawer: a named item with an icon, or a divider.
 */
public class DrawerItem {

    public enum TYPE {ITEM, DIVIDER}

    private String name;
    private int icon;
    private TYPE type;

    public DrawerItem(String name, int icon, TYPE type) {
        this.name = name;
        this.icon = icon;
        this.type = type;
    }

    public DrawerItem(TYPE type) {
        this("", 0, type);
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public TYPE getType() {
        return type;
    }
}
