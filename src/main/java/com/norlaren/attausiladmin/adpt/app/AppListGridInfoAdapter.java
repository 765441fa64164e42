/*
 * Hands all its arguments to ItemListAdapter unchanged; the resource layout decides which item
 * info the grid cells show.
 */
package com.norlaren.attausiladmin.adpt.app;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.model.Item;

import java.util.ArrayList;

/**
 * Grid with the item's info of a component's items.
 */
public class AppListGridInfoAdapter extends ItemListAdapter {
    public AppListGridInfoAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq, boolean premiumFlag) {
        super(context, resource, items, strReq, premiumFlag);
    }
}
