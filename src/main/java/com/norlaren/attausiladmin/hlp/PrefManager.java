/*
 * Wraps one private SharedPreferences file holding the login session (flag, bearer token, user
 * token, language), layout settings and driver location settings. Each setter writes through
 * apply, so later reads see the value at once while the disk write happens in the background; each
 * getter returns a fixed default when its key was never written. Screens read isLoggedIn before
 * sending requests, and getBearerToken and getLanguage to build their headers.
 */
package com.norlaren.attausiladmin.hlp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored session and settings.
 */
public class PrefManager {
    /**
     * Every PrefManager instance opens this same file, so a value written through one is seen by
     * all others.
     */
    private static final String PREF_NAME = "attausil_admin";

    private static final String KEY_IS_LOGGED_IN = "is_logged_in";
    private static final String KEY_BEARER_TOKEN = "bearer_token";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LAYOUT_COLOR = "layout_color";
    private static final String KEY_LAYOUT_COLOR_ICON = "layout_color_icon";
    private static final String KEY_LAYOUT_PLATINUM_FLAG = "layout_platinum_flag";
    private static final String KEY_DRIVER_WAITING_FLAG = "driver_waiting_flag";
    private static final String KEY_UPDATE_LOCATION_DURATION = "update_location_duration";
    private static final String KEY_UPDATE_LOCATION_ACTIVE = "update_location_active";
    private static final String KEY_DRIVER_LAT = "driver_lat";
    private static final String KEY_DRIVER_LNG = "driver_lng";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the session that signing in gives.
     */
    public void setLogin(String bearerToken, String userToken, String language) {
        // All four session values go into one edit, so they are committed together.
        pref.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_BEARER_TOKEN, bearerToken)
                .putString(KEY_USER_TOKEN, userToken)
                .putString(KEY_LANGUAGE, language)
                .apply();
    }

    public boolean isLoggedIn() {
        // False until setLogin has run.
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getBearerToken() {
        // Empty text when no session is stored; request headers then carry "Bearer " alone.
        return pref.getString(KEY_BEARER_TOKEN, "");
    }

    public String getUserToken() {
        return pref.getString(KEY_USER_TOKEN, "");
    }

    public String getLanguage() {
        // Falls back to a fixed language code when none was stored.
        return pref.getString(KEY_LANGUAGE, "id");
    }

    public void setLayoutColor(String layoutColor) {
        pref.edit().putString(KEY_LAYOUT_COLOR, layoutColor).apply();
    }

    public String getLayoutColor() {
        // Null when unset, in which case Utility.getColorByPref uses the default colour.
        return pref.getString(KEY_LAYOUT_COLOR, null);
    }

    public void setLayoutColorIcon(boolean layoutColorIcon) {
        pref.edit().putBoolean(KEY_LAYOUT_COLOR_ICON, layoutColorIcon).apply();
    }

    public boolean getLayoutColorIcon() {
        // Read by Utility.changeTextColorFont, where true picks black text.
        return pref.getBoolean(KEY_LAYOUT_COLOR_ICON, false);
    }

    public void setLayoutPlatinumFlag(boolean layoutPlatinumFlag) {
        pref.edit().putBoolean(KEY_LAYOUT_PLATINUM_FLAG, layoutPlatinumFlag).apply();
    }

    public boolean getLayoutPlatinumFlag() {
        return pref.getBoolean(KEY_LAYOUT_PLATINUM_FLAG, false);
    }

    public void setDriverWaitingFlag(int driverWaitingFlag) {
        pref.edit().putInt(KEY_DRIVER_WAITING_FLAG, driverWaitingFlag).apply();
    }

    public int getDriverWaitingFlag() {
        return pref.getInt(KEY_DRIVER_WAITING_FLAG, 0);
    }

    public void setUpdateLocationDuration(int updateLocationDuration) {
        pref.edit().putInt(KEY_UPDATE_LOCATION_DURATION, updateLocationDuration).apply();
    }

    /** Seconds between two location fixes. */
    public int getUpdateLocationDuration() {
        // Defaults to 5 when never set.
        return pref.getInt(KEY_UPDATE_LOCATION_DURATION, 5);
    }

    public void setUpdateLocationActive(boolean updateLocationActive) {
        pref.edit().putBoolean(KEY_UPDATE_LOCATION_ACTIVE, updateLocationActive).apply();
    }

    /** While true, the location service does not post fixes on its own. */
    public boolean getUpdateLocationActive() {
        return pref.getBoolean(KEY_UPDATE_LOCATION_ACTIVE, false);
    }

    public void setDriverLocation(String lat, String lng) {
        // Latitude and longitude are stored as text, both in one edit.
        pref.edit().putString(KEY_DRIVER_LAT, lat).putString(KEY_DRIVER_LNG, lng).apply();
    }
}
