package com.norlaren.attausiladmin.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One item of a list component: a row of the list, and the page that the item screen shows.
 */
public class Item {
    public String view_uid;
    public String title;
    public String summary;
    public String content;
    public String image;
    public int type;
    public int style;

    public Item(JSONObject json) {
        view_uid = optString(json, "view_uid");
        title = optString(json, "title");
        summary = optString(json, "summary");
        content = optString(json, "content");
        image = optString(json, "image");
        type = json.optInt("type");
        style = json.optInt("style");
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Appends the items of one page to the list and returns it.
     */
    public static ArrayList<Item> fromJsonAppListView(ArrayList<Item> items, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            items.add(new Item(jsonArray.optJSONObject(i)));
        }
        return items;
    }
}
