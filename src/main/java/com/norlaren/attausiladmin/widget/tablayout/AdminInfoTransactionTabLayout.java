/*
 * Rebuilds the tab strip from a list of tabs, making each tab a custom view that shows the tab's
 * title string resource. Tabs appear in the order of the list.
 */
package com.norlaren.attausiladmin.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.model.TabEnum;

import java.util.ArrayList;

/**
 * Tab strip of the transactions page: each tab is its title over a line.
 */
public class AdminInfoTransactionTabLayout extends TabLayout {

    public AdminInfoTransactionTabLayout(Context context) {
        super(context);
    }

    public AdminInfoTransactionTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdminInfoTransactionTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<TabEnum> tabEnums) {
        // Clearing first means a repeated call replaces the tabs instead of adding duplicates.
        removeAllTabs();
        for (TabEnum tabEnum : tabEnums) {
            // attachToRoot is false because addTab places the view inside the new tab; attaching
            // it here as well would add it to the layout twice.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.tab_menu_line_item, this, false);
            ((TextView) view.findViewById(R.id.tab_menu_text)).setText(tabEnum.getTitleId());
            // Each tab is added at the end of the strip, so tab positions follow list positions
            // starting at 0.
            addTab(newTab().setCustomView(view));
        }
    }
}
