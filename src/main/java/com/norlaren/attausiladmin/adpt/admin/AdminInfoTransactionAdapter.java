/*
 * Builds the pages of a view pager from a list of tabs. Each position returns the fragment its tab
 * supplies, and the page count is fixed at the list's size when the adapter is made.
 */
package com.norlaren.attausiladmin.adpt.admin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norlaren.attausiladmin.model.TabEnum;

import java.util.ArrayList;

public class AdminInfoTransactionAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT;
    private ArrayList<TabEnum> tabEnums;

    public AdminInfoTransactionAdapter(FragmentManager fm, ArrayList<TabEnum> tabEnums) {
        super(fm);
        PAGE_COUNT = tabEnums.size();
        this.tabEnums = tabEnums;
    }

    @Override
    public Fragment getItem(int position) {
        return tabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
