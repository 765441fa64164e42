/*
 * Reads the app's settings and the signed-in admin's level and profile from one JSON object.
 * Missing numbers become 0, and missing or JSON-null strings become null.
 */
package com.norlaren.attausiladmin.model;

import org.json.JSONObject;

/**
 * The app this admin program runs for, with the signed-in admin's level and profile.
 */
public class App {
    public int admin_status;
    public boolean premium_flag;
    public String currency;
    public double balance_total;
    public String user_name;
    public String user_username;
    public String user_view_uid;

    public App(JSONObject json) {
        admin_status = json.optInt("admin_status");
        // Only an exact value of 1 sets the flag: 0, 2 or a missing key all give false.
        premium_flag = json.optInt("premium_flag") == 1;
        currency = optString(json, "currency");
        balance_total = json.optDouble("balance_total", 0);
        user_name = optString(json, "user_name");
        user_username = optString(json, "user_username");
        user_view_uid = optString(json, "user_view_uid");
    }

    /**
     * Returns null both for an absent key and for JSON null.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
