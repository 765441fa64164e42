/*
 * Holds fifteen permission flags, five for each admin level (CS, SPV, manager), covering sales,
 * balance, driver, partner and balance management. Every flag is kept as a string and counts as
 * granted only when it equals STATUS_ACTIVE.
 */
package com.norlaren.attausiladmin.model;

import org.json.JSONObject;

/**
 * What each admin level (CS, SPV, manager) may see: a flag is STATUS_ACTIVE or not.
 */
public class AdminRole {
    /**
     * Compare this with equals, not ==, because each flag is a string read from JSON.
     */
    public static final String STATUS_ACTIVE = "1";

    public String admin_role_cs_sales;
    public String admin_role_cs_balance;
    public String admin_role_cs_driver;
    public String admin_role_cs_partner;
    public String admin_role_cs_balance_manage;
    public String admin_role_spv_sales;
    public String admin_role_spv_balance;
    public String admin_role_spv_driver;
    public String admin_role_spv_partner;
    public String admin_role_spv_balance_manage;
    public String admin_role_manager_sales;
    public String admin_role_manager_balance;
    public String admin_role_manager_driver;
    public String admin_role_manager_partner;
    public String admin_role_manager_balance_manage;

    /**
     * optString converts numbers to text, so a flag sent as the number 1 or the string "1" both
     * end up equal to STATUS_ACTIVE. A key that is absent falls back to "0", which means not
     * granted.
     */
    public AdminRole(JSONObject json) {
        admin_role_cs_sales = json.optString("admin_role_cs_sales", "0");
        admin_role_cs_balance = json.optString("admin_role_cs_balance", "0");
        admin_role_cs_driver = json.optString("admin_role_cs_driver", "0");
        admin_role_cs_partner = json.optString("admin_role_cs_partner", "0");
        admin_role_cs_balance_manage = json.optString("admin_role_cs_balance_manage", "0");
        admin_role_spv_sales = json.optString("admin_role_spv_sales", "0");
        admin_role_spv_balance = json.optString("admin_role_spv_balance", "0");
        admin_role_spv_driver = json.optString("admin_role_spv_driver", "0");
        admin_role_spv_partner = json.optString("admin_role_spv_partner", "0");
        admin_role_spv_balance_manage = json.optString("admin_role_spv_balance_manage", "0");
        admin_role_manager_sales = json.optString("admin_role_manager_sales", "0");
        admin_role_manager_balance = json.optString("admin_role_manager_balance", "0");
        admin_role_manager_driver = json.optString("admin_role_manager_driver", "0");
        admin_role_manager_partner = json.optString("admin_role_manager_partner", "0");
        admin_role_manager_balance_manage = json.optString("admin_role_manager_balance_manage", "0");
    }
}
