/*
 * Hands context, resource, items, strReq and premiumFlag to ItemListAdapter, which binds and opens
 * items; the detailed look comes from the resource layout.
 */
package com.norlaren.attausiladmin.adpt.app;

import android.content.Context;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.model.Item;

import java.util.ArrayList;

/**
 * Detailed list of a component's items.
 */
public class AppListListDetailAdapter extends ItemListAdapter {
    public AppListListDetailAdapter(Context context, int resource, ArrayList<Item> items, int componentListPosition, RelativeLayout cartSummaryLayout, StringRequest strReq, boolean premiumFlag) {
        super(context, resource, items, strReq, premiumFlag);
    }
}
