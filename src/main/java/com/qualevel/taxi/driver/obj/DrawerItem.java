/*
 * One drawer row: an icon drawable resource id and the title that DrawerAdapter shows.
 */
package com.qualevel.taxi.driver.obj;

public class DrawerItem {

    private int icon;
    private String title;

    public DrawerItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() { return icon; }

    public String getTitle() { return title; }
}
