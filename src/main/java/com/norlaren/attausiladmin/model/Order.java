/*
 * Reads one order from a JSON object. Missing or JSON-null strings become null, and missing
 * amounts and status become 0.
 */
package com.norlaren.attausiladmin.model;

import org.json.JSONObject;

/**
 * An order of the app: a delivery (driver) order or a sell order.
 */
public class Order {
    public String order_no;
    public String unique_id;
    public String supplier_icon;
    public String creation_date;
    public String customer_name;
    public int order_status;
    public String partner_name;
    public String currency;
    /**
     * Amounts are read as whole numbers with optLong, so a missing total gives 0.
     */
    public long total_order;
    public long driver_adjust_price;
    public String driver_adjust_note;

    public Order(JSONObject json, int source) {
        order_no = optString(json, "order_no");
        unique_id = optString(json, "unique_id");
        supplier_icon = optString(json, "supplier_icon");
        creation_date = optString(json, "creation_date");
        customer_name = optString(json, "customer_name");
        order_status = json.optInt("order_status");
        partner_name = optString(json, "partner_name");
        currency = optString(json, "currency");
        total_order = json.optLong("total_order");
        driver_adjust_price = json.optLong("driver_adjust_price");
        driver_adjust_note = optString(json, "driver_adjust_note");
    }

    /**
     * Returns null both when the key is absent and when its value is JSON null.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
