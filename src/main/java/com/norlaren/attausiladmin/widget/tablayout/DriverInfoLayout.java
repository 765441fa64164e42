/*
 * Rebuilds the driver page's tab strip from a list of tabs. Each tab is inflated from a layout
 * that holds an icon and a title, filled from the tab's resources, and tabs appear in list order.
 */
package com.norlaren.attausiladmin.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.model.DriverInfoTabEnum;

import java.util.ArrayList;

/**
 * Tab strip of the driver page: each tab is its icon beside its title.
 */
public class DriverInfoLayout extends TabLayout {

    public DriverInfoLayout(Context context) {
        super(context);
    }

    public DriverInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DriverInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<DriverInfoTabEnum> tabEnums) {
        // Removes earlier tabs so that calling again with a new list replaces the strip rather
        // than adding to it.
        removeAllTabs();
        for (DriverInfoTabEnum tabEnum : tabEnums) {
            // Not attached to the parent here, since the tab takes ownership of the view through
            // setCustomView.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_menu_icon_item, this, false);
            ((TextView) view.findViewById(R.id.tab_menu_text)).setText(tabEnum.getTitleId());
            ((ImageView) view.findViewById(R.id.tab_menu_icon)).setImageResource(tabEnum.getIconId());
            // Appended in iteration order, so the tab at position i matches the i-th element of
            // the list.
            addTab(newTab().setCustomView(view));
        }
    }
}
