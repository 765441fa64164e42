/*
 * Hands all its arguments to ItemListAdapter unchanged; the spacing between cells comes from the
 * resource layout passed in.
 */
package com.norlaren.attausiladmin.adpt.app;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.model.Item;

import java.util.ArrayList;

/**
 * Grid with space between items of a component's items.
 */
public class AppListGridSpaceAdapter extends ItemListAdapter {
    public AppListGridSpaceAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq, boolean premiumFlag) {
        super(context, resource, items, strReq, premiumFlag);
    }
}
