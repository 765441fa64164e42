/*
 * Builds one page of the app from JSON, including its attributes, an optional page of list items
 * and optional CTA buttons. The item list and button list start empty and are only appended to.
 */
package com.norlaren.attausiladmin.model;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of the app. category: 0 text, 1 list of items, 2 map, 3 web link, 4 CTA buttons
 * (premium), 5 HTML header (premium).
 */
public class Component {
    public String view_uid;
    public String name;
    public int category;
    public String attr1;
    public String attr2;
    public String attr3;
    public String background;
    /**
     * Defaults to 1 (fully opaque) when the JSON has no alpha.
     */
    public double alpha;

    public ArrayList<Item> items = new ArrayList<>();
    public ArrayList<CTAButton> ctas = new ArrayList<>();
    public int currentPage;
    public int numPage;

    /**
     * The constructor leaves this field and loadingLayout null, so they stay null until other code
     * assigns them.
     */
    public WebView webView;
    public RelativeLayout loadingLayout;

    public Component(JSONObject json) throws JSONException {
        view_uid = optString(json, "view_uid");
        name = optString(json, "name");
        category = json.optInt("category");
        attr1 = optString(json, "attr1");
        attr2 = optString(json, "attr2");
        attr3 = optString(json, "attr3");
        background = optString(json, "background");
        alpha = json.optDouble("alpha", 1);

        // The lists object is optional. Once it is present, list, currentPage and numPage are all
        // required, and the get calls throw JSONException if any is missing. Items are appended
        // before the page numbers are read, so a failure leaves items partly filled.
        JSONObject lists = json.optJSONObject("lists");
        if (lists != null) {
            Item.fromJsonAppListView(items, lists.getJSONArray("list"));
            currentPage = lists.getInt("currentPage");
            numPage = lists.getInt("numPage");
        }
        // With no ctas array, ctas stays empty. Each element must be an object, or getJSONObject
        // throws.
        JSONArray ctaArray = json.optJSONArray("ctas");
        if (ctaArray != null) {
            for (int i = 0; i < ctaArray.length(); i++) {
                ctas.add(new CTAButton(ctaArray.getJSONObject(i)));
            }
        }
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
