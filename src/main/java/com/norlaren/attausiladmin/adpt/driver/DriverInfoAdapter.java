/*
 * Maps pager positions to list indexes. getItem returns the fragment supplied by the enum at that
 * index, and getCount returns the list size, so the order of the pages follows the order of the
 * list. FragmentPagerAdapter calls getItem only for a position whose fragment the manager does not
 * already hold.
 */
package com.norlaren.attausiladmin.adpt.driver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norlaren.attausiladmin.model.DriverInfoTabEnum;

import java.util.ArrayList;

/**
 * Pager of the driver page: one page per tab, each the fragment its DriverInfoTabEnum supplies.
 */
public class DriverInfoAdapter extends FragmentPagerAdapter {
    private final ArrayList<DriverInfoTabEnum> driverInfoTabEnums;

    public DriverInfoAdapter(FragmentManager fm, ArrayList<DriverInfoTabEnum> driverInfoTabEnums) {
        super(fm);
        this.driverInfoTabEnums = driverInfoTabEnums;
    }

    @Override
    public Fragment getItem(int position) {
        return driverInfoTabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return driverInfoTabEnums.size();
    }
}
