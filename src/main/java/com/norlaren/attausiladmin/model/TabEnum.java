package com.norlaren.attausiladmin.model;

import androidx.fragment.app.Fragment;

/**
 * A tab: its title and the fragment of its page.
 */
public class TabEnum {
    private final int titleId;
    private final Fragment fragment;

    /**
     * Keeps the fragment instance passed in, so this tab always shows the same page object.
     */
    public TabEnum(int titleId, Fragment fragment) {
        this.titleId = titleId;
        this.fragment = fragment;
    }

    public int getTitleId() {
        return titleId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
