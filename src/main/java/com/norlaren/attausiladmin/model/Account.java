/*
 * Builds an account from one JSON object of an admin response by copying its profile, balance,
 * driver and partner fields. Missing numbers become 0, and missing or JSON-null strings become
 * null. The static fromJsonAdmin...Detail methods all share one array loop, which appends one
 * Account per element to a list the caller owns.
 */
package com.norlaren.attausiladmin.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user account as the admin pages see it: profile, balance, and its driver and partner records.
 */
public class Account {
    // Admin levels (App.admin_status)
    public static final int ADMIN_CS = 1;
    /**
     * Level constants are compared against App.admin_status: 1 is CS, 2 is SPV and 3 is manager.
     */
    public static final int ADMIN_SPV = 2;
    public static final int ADMIN_MANAGER = 3;

    // Driver types (driver_type, and the index of R.array.vehicle_type)
    public static final int DRIVER_TYPE_CAR = 1;
    /**
     * Type numbers start at 1, so they line up with positions 1 to 8 of R.array.vehicle_type.
     */
    public static final int DRIVER_TYPE_MINI_TRUCK = 2;
    public static final int DRIVER_TYPE_TRUCK = 3;
    public static final int DRIVER_TYPE_MINI_BUS = 4;
    public static final int DRIVER_TYPE_BUS = 5;
    public static final int DRIVER_TYPE_TRICYCLE = 6;
    public static final int DRIVER_TYPE_SERVICE = 7;
    public static final int DRIVER_TYPE_OTHER = 8;

    public String name;
    public String username;
    public String email;
    public String phone;
    public String photo;
    public String view_uid;
    public String currency;
    /**
     * Read with optLong, so a missing or non-numeric balance becomes 0.
     */
    public long balance;
    public double balance_total;
    public int verified_email;
    public int verified_phone;

    public String driver_date;
    public String driver_date_accept;
    public String driver_license_plate;
    public String driver_model;
    public int driver_order;
    public double driver_rating;
    public int driver_status;
    public int driver_type;
    public String[] driverTypesStr;

    public String partner_date;
    public String partner_date_accept;
    public int partner_status;

    public Account(JSONObject json, int source) {
        name = optString(json, "name");
        username = optString(json, "username");
        email = optString(json, "email");
        phone = optString(json, "phone");
        photo = optString(json, "photo");
        view_uid = optString(json, "view_uid");
        currency = optString(json, "currency");
        balance = json.optLong("balance");
        balance_total = json.optDouble("balance_total", 0);
        verified_email = json.optInt("verified_email");
        verified_phone = json.optInt("verified_phone");

        driver_date = optString(json, "driver_date");
        driver_date_accept = optString(json, "driver_date_accept");
        driver_license_plate = optString(json, "driver_license_plate");
        driver_model = optString(json, "driver_model");
        driver_order = json.optInt("driver_order");
        driver_rating = json.optDouble("driver_rating", 0);
        driver_status = json.optInt("driver_status");
        driver_type = json.optInt("driver_type");
        String driverTypes = optString(json, "driver_types");
        // A null or empty driver_types gives a null array rather than an empty one, so callers
        // must check for null. For example, "1,3" gives {"1","3"}, and a trailing comma in "1,3,"
        // still gives two entries because split drops trailing empty strings.
        driverTypesStr = driverTypes == null || driverTypes.isEmpty() ? null : driverTypes.split(",");

        partner_date = optString(json, "partner_date");
        partner_date_accept = optString(json, "partner_date_accept");
        partner_status = json.optInt("partner_status");
    }

    /**
     * isNull is true both when the key is absent and when it holds JSON null, so either case
     * yields null instead of the empty string that optString alone would return.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Appends to the list without clearing it. getJSONObject throws JSONException if an element is
     * not an object, and any accounts added before that element stay in the list.
     */
    private static void fromJsonArray(JSONArray jsonArray, ArrayList<Account> accounts) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            accounts.add(new Account(jsonArray.getJSONObject(i), 12));
        }
    }

    /**
     * All three detail parsers delegate to the same loop, so every one of them fills the same set
     * of fields.
     */
    public static void fromJsonAdminBalanceDetail(JSONArray jsonArray, ArrayList<Account> accounts) throws JSONException {
        fromJsonArray(jsonArray, accounts);
    }

    public static void fromJsonAdminDriverDetail(JSONArray jsonArray, ArrayList<Account> accounts) throws JSONException {
        fromJsonArray(jsonArray, accounts);
    }

    public static void fromJsonAdminPartnerDetail(JSONArray jsonArray, ArrayList<Account> accounts) throws JSONException {
        fromJsonArray(jsonArray, accounts);
    }
}
