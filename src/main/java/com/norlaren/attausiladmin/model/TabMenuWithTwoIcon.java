package com.norlaren.attausiladmin.model;

import androidx.fragment.app.Fragment;

/**
 * A page of the main pager: its title, its icon when selected and when not, and its fragment.
 */
public class TabMenuWithTwoIcon {
    private final String title;
    private final int iconSelected;
    private final int iconUnselected;
    private final Fragment fragment;

    /**
     * The title is plain text, not a resource id. The two icons let the tab change its image when
     * it is selected or unselected.
     */
    public TabMenuWithTwoIcon(String title, int iconSelected, int iconUnselected, Fragment fragment) {
        this.title = title;
        this.iconSelected = iconSelected;
        this.iconUnselected = iconUnselected;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public int getIconSelected() {
        return iconSelected;
    }

    public int getIconUnselected() {
        return iconUnselected;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
