/*
 * Holds the app's shared constants (broadcast actions, intent extra keys, request codes, JSON
 * keys, in-app link patterns and server URLs) and static helpers for connectivity, input checks,
 * theming, dates, order status text and call-to-action clicks. Every server URL is built from
 * URL_BASE, which is read once from a system property when the class is loaded. The theming
 * helpers go through getColorByPref, which reads the stored layout colour again on each call, so a
 * newly stored colour applies to views coloured afterwards.
 */
package com.norlaren.attausiladmin.hlp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.model.App;
import com.norlaren.attausiladmin.model.CTAButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants and helpers shared by the whole app.
 */
public class Utility {

    // Broadcasts
    public static final String BROADCAST_FILTER_ORDER = "com.norlaren.attausiladmin.ORDER";
    /**
     * Broadcast action names; a receiver must filter on exactly the same string as the sender.
     */
    public static final String BROADCAST_FILTER_ORDER_SELL = "com.norlaren.attausiladmin.ORDER_SELL";

    // Intent extras
    public static final String EXTRA_SELECTED_APP_VIEW_ID = "selected_app_view_id";
    public static final String EXTRA_SELECTED_FORM_ID = "selected_form_id";
    public static final String EXTRA_SELECTED_LINK_VIEW_OPEN = "selected_link_view_open";
    public static final String EXTRA_SELECTED_LIST_VIEW_ID = "selected_list_view_id";
    public static final String EXTRA_SELECTED_MESSAGE_ADMIN_FLAG = "selected_message_admin_flag";
    public static final String EXTRA_SELECTED_MESSAGE_FROM_TYPE = "selected_message_from_type";
    public static final String EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID = "selected_message_from_view_id";
    public static final String EXTRA_SELECTED_MESSAGE_TO_TYPE = "selected_message_to_type";
    public static final String EXTRA_SELECTED_MESSAGE_TO_VIEW_ID = "selected_message_to_view_id";
    public static final String EXTRA_SELECTED_ORDER_ADMIN_FLAG = "selected_order_admin_flag";
    /**
     * Key both order detail fragments read from their host activity's intent to get the order id.
     */
    public static final String EXTRA_SELECTED_ORDER_ID = "selected_order_id";
    public static final String EXTRA_SELECTED_TYPE = "selected_type";

    // Request and result codes
    public static final int REQUEST_ADMIN_VIEW_ORDER_SALES = 101;
    /**
     * Request codes 101 to 104 are distinct, so a returned result can be matched to the screen
     * that was started.
     */
    public static final int REQUEST_DRIVER_DETAIL = 102;
    public static final int REQUEST_ITEM_VIEW = 103;
    public static final int REQUEST_PARTNER_DETAIL = 104;
    /**
     * A string key for result data, not a numeric code.
     */
    public static final String RESULT_MENU_VIEW_UID = "result_menu_view_uid";

    // JSON and parameter keys
    public static final String TAG_SUCCESS = "success";
    /**
     * Keys of the server's response envelope as the fragments read it: a success flag, a data
     * payload and, on failure, a message.
     */
    public static final String TAG_DATA = "data";
    public static final String TAG_ERROR = "error";
    public static final String TAG_ERROR_MESSAGE = "error_message";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_TOKEN = "token";
    public static final String TAG_HL = "hl";
    public static final String TAG_APPUID = "appuid";
    /**
     * The second bracket of each log line, e.g. "[view_order][response] {...}" or
     * "[view_order][error] ...".
     */
    public static final String TAG_LOG_RESPONSE = "response";
    public static final String TAG_LOG_ERROR = "error";

    // In-app links: PATTERN_LINK_ACTION or PATTERN_PROTOCOL_ACTION, then one of the views below
    public static final String PATTERN_LINK_ACTION = "https://attausil.app/";
    /**
     * A link is recognised by either prefix followed by one of the view patterns below.
     */
    public static final String PATTERN_PROTOCOL_ACTION = "attausil://";
    public static final String PATTERN_LINK_VIEW = "link/";
    public static final String PATTERN_COMPONENT_VIEW = "component/";
    public static final String PATTERN_FORM_VIEW = "form/";
    public static final String PATTERN_ACTION_VIEW = "action/";
    /**
     * Each action pattern is PATTERN_ACTION_VIEW plus a name, e.g. PATTERN_ACTION_TOPUP is
     * "action/topup".
     */
    public static final String PATTERN_ACTION_ADMIN = PATTERN_ACTION_VIEW + "admin";
    public static final String PATTERN_ACTION_TOPUP = PATTERN_ACTION_VIEW + "topup";
    public static final String PATTERN_ACTION_WITHDRAW = PATTERN_ACTION_VIEW + "withdraw";
    public static final String PATTERN_ACTION_NEARME = PATTERN_ACTION_VIEW + "nearme";
    public static final String PATTERN_ACTION_CART = PATTERN_ACTION_VIEW + "cart";
    public static final String PATTERN_ACTION_ACCOUNT = PATTERN_ACTION_VIEW + "account";
    public static final String PATTERN_ACTION_SEARCH = PATTERN_ACTION_VIEW + "search";
    public static final String PATTERN_ACTION_REGISTER_DRIVER = PATTERN_ACTION_VIEW + "register-driver";
    public static final String PATTERN_ACTION_REGISTER_PARTNER = PATTERN_ACTION_VIEW + "register-partner";

    /** CTA type that opens the admin pages. */
    public static final int CTA_TYPE_ADMIN = 10;

    // Backend: the setting "attausil.backend" points the app at its server
    public static final String URL_BASE = System.getProperty("attausil.backend", "http://localhost:8089/");
    /**
     * Read from its own system property, independent of URL_BASE.
     */
    public static final String URL_SOCKET = System.getProperty("attausil.socket", "http://localhost:8090");
    /**
     * URL_BASE is joined by plain concatenation, so a base given through the property must end
     * with "/" for these paths to be well formed.
     */
    public static final String URL_API = URL_BASE + "api/";

    /**
     * Each endpoint is URL_API plus a fixed path, fixed at class load; changing the system
     * property later has no effect.
     */
    public static final String URL_APP_VIEW = URL_API + "app/view/";
    public static final String URL_APP_COURRIER_ICON_VIEW_ALL = URL_API + "app/courrier-icon/";
    public static final String URL_APP_VIEW_LIST = URL_API + "app/list";
    public static final String URL_LIST_VIEW = URL_API + "app/item";
    public static final String URL_APP_BALANCE_REPORT = URL_API + "app/balance/report";
    public static final String URL_DRIVER_REPORT = URL_API + "admin/driver/report";
    public static final String URL_ADMIN_DRIVER_CHANGE_STATUS = URL_API + "admin/driver/status";
    public static final String URL_VIEW_DRIVER_DETAIL = URL_API + "admin/driver/view";
    public static final String URL_PARTNER_REPORT = URL_API + "admin/partner/report";
    public static final String URL_ADMIN_PARTNER_CHANGE_STATUS = URL_API + "admin/partner/status";
    public static final String URL_VIEW_PARTNER_DETAIL = URL_API + "admin/partner/view";
    public static final String URL_BALANCE_REPORT = URL_API + "admin/balance/report";
    public static final String URL_BALANCE_ADJUST = URL_API + "admin/balance/adjust";
    public static final String URL_ADMIN_SALES_REPORT = URL_API + "admin/sales/report";
    public static final String URL_ACCOUNT_BALANCE_VIEW = URL_API + "account/balance";
    public static final String URL_ACCOUNT_DRIVER_UPDATE_LOCATION = URL_API + "driver/location";
    public static final String URL_ORDER_LIST = URL_API + "order/list";
    public static final String URL_ORDER_VIEW = URL_API + "order/view";
    public static final String URL_ORDER_SELL_VIEW = URL_API + "order/sell/view";
    public static final String URL_ORDER_DRIVER_ADJUST_PRICE = URL_API + "order/adjust-price";
    public static final String URL_MESSAGE_LIST = URL_API + "message/list";
    public static final String URL_MESSAGE_SEND = URL_API + "message/send";
    /**
     * Forms sit under URL_BASE, outside the api path.
     */
    public static final String URL_FORM_VIEW = URL_BASE + "form/";

    /**
     * Image folders, each ending in "/" so a file name can be appended.
     */
    public static final String URL_USER_PHOTO = URL_BASE + "images/user/";
    public static final String URL_APP_ICON = URL_BASE + "images/app/";
    public static final String URL_APP_DRIVER_ICON = URL_BASE + "images/driver/";
    public static final String URL_COMP_BACKGROUND = URL_BASE + "images/component/";
    public static final String URL_ITEM_IMAGE = URL_BASE + "images/item/";

    /**
     * Used for both parsing and formatting, so converted dates keep the server's shape.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isInteger(String s) {
        // Trims first, so " 42 " is accepted; "4.2" and a value beyond int range such as
        // "3000000000" are rejected.
        if (s == null) return false;
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")) && URLUtil.isValidUrl(url);
    }

    public static boolean isStoragePermissionGranted(Context context) {
        // Only checks the permission; it never asks the user for it.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void HideSoftKeyboard(Activity activity) {
        // With no focused view there is no window token to use, so nothing happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static RequestOptions defaultRequestOptions() {
        // The same system gallery icon is shown while an image loads and when loading fails.
        return new RequestOptions()
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery);
    }

    public static RequestOptions centerCropRequestOptions() {
        // defaultRequestOptions builds a new object per call, so adding centerCrop does not affect
        // other callers.
        return defaultRequestOptions().centerCrop();
    }

    /**
     * The app's layout colour from its settings, else the default one.
     */
    public static int getColorByPref(Context context) {
        String color = new PrefManager(context).getLayoutColor();
        if (color != null) {
            try {
                // Accepts forms such as "#RRGGBB" or "#AARRGGBB"; e.g. "#FF0000" gives opaque red.
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                // An unparseable stored colour is logged and the default colour is used instead.
                Log.e(Utility.class.getSimpleName(), e.getMessage());
            }
        }
        return ContextCompat.getColor(context, R.color.layout_color_default);
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers brightness by a fifth, e.g. a value of 0.5 becomes 0.4; hue, saturation and alpha
        // are kept.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void changeBackgroundColor(Context context, View view) {
        // Uses the stored layout colour, or the default one when none is stored or it does not
        // parse.
        view.setBackgroundColor(getColorByPref(context));
    }

    public static void changeTextColor(Context context, TextView textView) {
        textView.setTextColor(getColorByPref(context));
    }

    /**
     * Text on the layout colour: black where the app uses black icons, else white.
     */
    public static void changeTextColorFont(Context context, TextView textView) {
        textView.setTextColor(new PrefManager(context).getLayoutColorIcon() ? Color.BLACK : Color.WHITE);
    }

    /**
     * Opacity from 0.0 to 1.0 as a drawable alpha from 0 to 255.
     */
    public static int scaleToAlphaInt(double alpha) {
        // Rounds to the nearest step, e.g. 0.5 gives 128 and 1.0 gives 255; input outside 0.0 to
        // 1.0 is not clamped here.
        return (int) Math.round(alpha * 255);
    }

    public static void expand(View view) {
        // Plain visibility switch without any animation.
        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Shows one star for each point of the rating.
     */
    public static void setRating(Activity activity, LinearLayout layout, int stars) {
        // Clearing first keeps repeated calls from adding stars on top of the old ones; zero or a
        // negative count leaves the layout empty.
        layout.removeAllViews();
        for (int i = 0; i < stars; i++) {
            ImageView star = new ImageView(activity);
            star.setImageResource(android.R.drawable.star_on);
            layout.addView(star);
        }
    }

    public static DialogInterface.OnShowListener getDefaultOnShowListener(final Context context, final AlertDialog dialog) {
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the buttons only once the dialog is shown, which is why the
                // colouring waits for onShow.
                int color = getColorByPref(context);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
            }
        };
    }

    /**
     * A server date (UTC, "yyyy-MM-dd HH:mm:ss") in the device's time zone.
     */
    public static String getDateInTimezoneString(String date) {
        // Null in, null out.
        if (date == null) return null;
        SimpleDateFormat utc = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        // Parses as UTC and formats in the device zone, e.g. 10:00:00 UTC shows as 12:00:00 on a
        // device at UTC+2, and the day can change with it.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = utc.parse(date);
            SimpleDateFormat local = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            local.setTimeZone(TimeZone.getDefault());
            return local.format(parsed);
        } catch (ParseException e) {
            // A value that does not match the pattern is returned as given.
            return date;
        }
    }

    public static String getOrderStatus(int status, Context context) {
        String[] statuses = context.getResources().getStringArray(R.array.order_status);
        // Indexes the order_status string array; a status outside it, e.g. -1 or one past the end,
        // is shown as its number.
        return status >= 0 && status < statuses.length ? statuses[status] : String.valueOf(status);
    }

    /**
     * Runs a call-to-action: the admin one opens the admin pages; this program has no screen for
     * the others and says so.
     */
    public static void CTAOnClick(Context context, CTAButton cta, PrefManager prefManager, StringRequest strReq, App app) {
        if (cta.type == CTA_TYPE_ADMIN) {
            Intent intent = new Intent(context, AppViewActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing AppViewActivity forward, removing
            // activities above it and reusing that instance instead of starting another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(EXTRA_SELECTED_TYPE, CTA_TYPE_ADMIN);
            context.startActivity(intent);
        } else {
            // Any type other than CTA_TYPE_ADMIN only shows this toast.
            Toast.makeText(context, R.string.cta_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
