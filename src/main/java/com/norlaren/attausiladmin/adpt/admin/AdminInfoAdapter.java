/*
 * Serves one pager page per TabMenuWithTwoIcon, and each page's fragment comes from the tab at
 * that position.
 */
package com.norlaren.attausiladmin.adpt.admin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norlaren.attausiladmin.model.TabMenuWithTwoIcon;

import java.util.ArrayList;

public class AdminInfoAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT ;
    private ArrayList<TabMenuWithTwoIcon> adminTabEnum;

    /**
     * Create adapter
     * @param fragmentManager
     */
    public AdminInfoAdapter(FragmentManager fragmentManager, ArrayList<TabMenuWithTwoIcon> adminTabEnum) {
        super(fragmentManager);
        // The page count is fixed here, so getCount ignores tabs added to the list later, and
        // getItem is only asked for positions below it.
        PAGE_COUNT = adminTabEnum.size();
        this.adminTabEnum = adminTabEnum;
    }

    @Override
    public Fragment getItem(int position) {
        return adminTabEnum.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
