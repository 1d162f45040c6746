/*
 * Mutable bean for one menu row; MenuAdapter reads its icon, title and id when binding.
 */
package com.zenvizo.xtreamproiptv.models;

import android.graphics.drawable.Drawable;

/** One account-menu entry: the id ProfileFragment.onMenuItemSelected switches on, its title and icon. */
public class MenuItemModel {
    private int id;
    private String title;
    /**
     * The Drawable goes straight onto the row's ImageView, and a null icon leaves the image empty.
     */
    private Drawable icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
