package com.norlaren.attausiladmin.model;

import androidx.fragment.app.Fragment;

/**
 * A tab of the driver page: its title, its icon and the fragment of its page.
 */
public class DriverInfoTabEnum {
    private final int titleId;
    private final int iconId;
    private final Fragment fragment;

    /**
     * Holds the fragment instance itself, so the same page object serves this tab for as long as
     * the tab lives.
     */
    public DriverInfoTabEnum(int titleId, int iconId, Fragment fragment) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.fragment = fragment;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
