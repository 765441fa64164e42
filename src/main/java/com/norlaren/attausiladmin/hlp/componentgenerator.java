/*
 * Builds the on-screen view for one app component, picking a layout from the component's category
 * and filling it from the component and app models: plain text, a web page or templated HTML, a
 * map with a marker, a paged item list, or a list of call-to-action buttons. Every member is
 * static, so the PrefManager, the current StringRequest and the list-loading flag are shared by
 * all views built here and are overwritten by each generateView call or list fetch. List
 * components fetch further pages with a POST request, rebuild their adapter from the returned
 * items and then show or hide the reload button from the page counters. Web components send every
 * navigation through openURL, which turns dial, whatsapp:, map and in-app action links into
 * intents or activity calls and loads only the remaining URLs in the web view.
 */
package com.norlaren.attausiladmin.hlp;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.form.FormViewActivity;
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.adpt.app.AppCTAListAdapter;
import com.norlaren.attausiladmin.adpt.app.AppListGridAdapter;
import com.norlaren.attausiladmin.adpt.app.AppListGridInfoAdapter;
import com.norlaren.attausiladmin.adpt.app.AppListGridSpaceAdapter;
import com.norlaren.attausiladmin.adpt.app.AppListListAdapter;
import com.norlaren.attausiladmin.adpt.app.AppListListDetailAdapter;
import com.norlaren.attausiladmin.model.App;
import com.norlaren.attausiladmin.model.CTAButton;
import com.norlaren.attausiladmin.model.Component;
import com.norlaren.attausiladmin.model.Item;
import com.norlaren.attausiladmin.widget.ExpandableHeightGridView;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class componentgenerator {
    /**
     * Log tag for list responses and intent-parse failures.
     */
    private static final String TAG = componentgenerator.class.getSimpleName();
    /**
     * Replaced with a new PrefManager on every generateView call and read later by the list
     * request parameters and by action links in openURL, so those use the context of the most
     * recently generated view.
     */
    private static PrefManager prefManager;

    //SmartWebView Settings
    static boolean ASWP_JSCRIPT     = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_JSCRIPT;
    /**
     * These are primitives copied once when this class is initialized, so later changes to the
     * SmartWebView fields are not seen here.
     */
    static boolean ASWP_MULFILE     = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION    = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS     = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR        = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM        = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM       = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE     = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL     = com.norlaren.attausiladmin.hlp.SmartWebView.ASWP_EXTURL;

    /**
     * JSON keys read from the list response; TAG_CURRENT_PAGE is also the name of the request
     * parameter that carries the page to fetch.
     */
    private static final String TAG_CURRENT_PAGE        = "currentPage";
    private static final String TAG_NUM_PAGE            = "numPage";
    private static final String TAG_LISTS               = "lists";
    private static final String TAG_LIST                = "list";

    /**
     * Used both as the Volley queue tag for list fetches and as the prefix of their log lines.
     */
    private static final String TAG_LOAD_LIST           = "load_list";

    /**
     * Request parameter that identifies which component's list the server should page through.
     */
    private static final String TAG_COMPONENT_VIEW_UID  = "component_view_uid";
    /**
     * Log tag used when openURL rejects a URL it cannot handle.
     */
    private static final String TAG_WEB_VIEW            = "web_view";

    /**
     * Shared by every list component: true while a page request is in flight (set in
     * setLoadingLayout) or once the last page is reached (set in setReloadButton), and the scroll
     * listener starts a fetch only while it is false.
     */
    private static boolean flag_loading = false;
    /**
     * Holds the request passed to generateView until loadListOnline replaces it with its own;
     * adapters, CTA lists and action links all receive whichever request is current when they are
     * created.
     */
    private static StringRequest strReq;

    /**
     * Returns a detached view for one component; parent is only used for layout parameters when
     * inflating, and for web components its context must be an Activity because it is cast to one
     * before the first URL is opened.
     */
    public static View generateView(final Context context, ViewGroup parent, Component comp, int component_list_position, App app, StringRequest strRequest) {
        prefManager = new PrefManager(context);
        strReq = strRequest;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout;

        // A null component or a missing inflater still yields a view, just an empty one, so
        // callers never receive null.
        if(comp == null|| inflater == null) {
            layout = new View(context);
        } else {
            // Cleared first so that only the web branch below leaves these set; other categories
            // then report no web view to whoever reads them.
            comp.webView = null;
            comp.loadingLayout = null;
            // Category 0 is plain text: the name becomes the title and attr1 the body.
            if(comp.category == 0) {
                layout = inflater.inflate(R.layout.ap_view_menu_txt, parent, false);
                TextView component_title    = (TextView) layout.findViewById(R.id.component_title);
                TextView component_content  = (TextView) layout.findViewById(R.id.component_content);

                component_title.setText(comp.name);
                component_content.setText(comp.attr1);
                // Background images are premium-only: the file name in comp.background is appended
                // to the background URL, loaded with Glide, and applied with the transparency
                // given by comp.alpha.
                if(comp.background != null && app.premium_flag) {
                    final NestedScrollView frame = layout.findViewById(R.id.component_frame);
                    String target = Utility.URL_COMP_BACKGROUND + comp.background;

                    Glide.with(context).load(target).apply(Utility.defaultRequestOptions()).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            // setBackground needs API 16, so on older devices the image is loaded
                            // but never applied.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(comp.alpha));
                            }
                        }
                    });
                }
            } else if(comp.category == 3 || (comp.category == 5 && app.premium_flag)) {
                // Category 3 opens attr1 as a URL, while category 5 (premium only) renders attr1
                // as an HTML template; both pass attr2 to setSmartWebView, where a positive
                // integer turns zooming off.
                layout = inflater.inflate(R.layout.ap_view_menu_lnk, parent, false);
                WebView web_view = (WebView) layout.findViewById(R.id.web_view);
                RelativeLayout loading_layout = (RelativeLayout) layout.findViewById(R.id.loading);
                // Third-party cookie control exists only from Lollipop, so on older devices the
                // cookie manager's default applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptThirdPartyCookies(web_view,true);
                }
                setSmartWebView(context, web_view, loading_layout, comp.attr2);
                if (comp.category == 5) {
                    // Placeholders are filled in order {saldo}, {nama}, {username}, {userid}; for
                    // example with currency "USD" and balance_total 1234567 in a US locale,
                    // {saldo} becomes "USD 1,234,567". Grouping follows the device locale.
                    String header = comp.attr1.replace("{saldo}", String.format(Locale.getDefault(), "%s %s", app.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(app.balance_total)));
                    // A missing name or username is replaced by the localized anonymous string
                    // rather than left as a literal placeholder.
                    if (app.user_name != null)
                        header = header.replace("{nama}", app.user_name);
                    else
                        header = header.replace("{nama}", context.getString(R.string.user_anonymous));

                    if (app.user_username != null)
                        header = header.replace("{username}", app.user_username);
                    else
                        header = header.replace("{username}", context.getString(R.string.user_anonymous));

                    // The filled template is wrapped in a page with a responsive viewport, an
                    // external stylesheet and rules that enlarge text and shrink images to the
                    // screen width; a missing user view uid is shown as "-".
                    web_view.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + (app.user_view_uid != null ? header.replace("{userid}", app.user_view_uid) : header.replace("{userid}", "-")) + "</body></html>", "text/html", "UTF-8", "");
                } else {
                    // The first load goes through openURL like any later link, so an action link
                    // in attr1 opens an activity instead of loading in the web view.
                    openURL((Activity)parent.getContext(), web_view, loading_layout, comp.attr1);
                }
                // Stored on the component so code holding the component can reach the live web
                // view and its loading overlay.
                comp.webView = web_view;
                comp.loadingLayout = loading_layout;
            } else if(comp.category == 2) {
                // Category 2 is a map; attr1 and attr2 hold latitude and longitude as decimal
                // strings.
                layout = inflater.inflate(R.layout.ap_view_menu_map, parent, false);
                MapView mapView      = (MapView) layout.findViewById(R.id.map_view);
                // The map view is created with an empty bundle and resumed at once so it renders
                // as soon as it is attached.
                mapView.onCreate(new Bundle());
                mapView.onResume();

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Parsing runs inside the async callback, so a non-numeric coordinate
                        // throws a NumberFormatException there rather than while the view is
                        // built.
                        Double latDub = Double.parseDouble(comp.attr1);
                        Double lngDub = Double.parseDouble(comp.attr2);

                        LatLng latLng = new LatLng(latDub,lngDub);
                        googleMap.addMarker(new MarkerOptions().position(latLng).title(comp.name));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,context.getResources().getInteger(R.integer.my_component_default_zoom_map)));
                        // The my-location layer is enabled only when fine or coarse location is
                        // already granted; otherwise the map keeps just the marker.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        googleMap.setMyLocationEnabled(true);
                    }
                });
            } else if(comp.category == 1) {
                // Category 1 is a paged item list; the list, reload button and scroll paging are
                // wired only when the component already holds items, otherwise the empty layout is
                // returned.
                layout = inflater.inflate(R.layout.ap_view_menu_lst, parent, false);
                if(comp.items.size() > 0) {
                    FrameLayout view_list = (FrameLayout) layout.findViewById(R.id.frame_list);
                    RelativeLayout loading_layout = (RelativeLayout) layout.findViewById(R.id.reload_loading);
                    final Button reload_button = (Button) layout.findViewById(R.id.reload_button);
                    final RelativeLayout cart_summary_layout = (RelativeLayout) layout.findViewById(R.id.cart_summary_layout);
                    Utility.changeBackgroundColor(context, cart_summary_layout);
                    // setListAdapter picks the list or grid form from attr1 and returns it, so
                    // later pages can replace the adapter on the same view.
                    final AbsListView list_view             = setListAdapter(context, view_list, comp, component_list_position, cart_summary_layout, app);

                    // The reload button fetches the next page by hand and does the same work as
                    // reaching the bottom while scrolling.
                    reload_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadList(context, loading_layout, reload_button, comp, list_view, component_list_position, cart_summary_layout, app);
                        }
                    });

                    // Shows the reload button only if currentPage is below numPage, for example
                    // page 1 of 3; at page 3 of 3 both button and spinner are hidden.
                    setReloadButton(loading_layout, reload_button, comp);
                    // Runs after setReloadButton, so this false is the value the scroll listener
                    // sees after building, whatever setReloadButton wrote.
                    flag_loading = false;
                    NestedScrollView componentcontainer = (NestedScrollView) layout.findViewById(R.id.component_frame);
                    // Fires when the scroll offset equals the difference between the container and
                    // its content height, for example content 2000 px tall in an 800 px container
                    // triggers at scrollY 1200, and only while no other fetch is marked as
                    // running.
                    componentcontainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView nsv, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            //code to fetch more data for endless scrolling
                            if (Math.abs(scrollY) == Math.abs(nsv.getMeasuredHeight()-nsv.getChildAt(0).getMeasuredHeight()) && !flag_loading) {
                                loadList(context, loading_layout, reload_button, comp, list_view, component_list_position, cart_summary_layout, app);
                            }
                        }
                    });
                }
                // Same premium background handling as the text branch, applied to the list's
                // scroll container.
                if(comp.background != null && app.premium_flag) {
                    final NestedScrollView frame = (NestedScrollView) layout.findViewById(R.id.component_frame);
                    String target = Utility.URL_COMP_BACKGROUND + comp.background;

                    Glide.with(context).load(target).apply(Utility.defaultRequestOptions()).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(comp.alpha));
                            }
                        }
                    });
                }
            } else if(comp.category == 4 && app.premium_flag) {
                // Category 4 (premium only) shows a title and text above a list of call-to-action
                // buttons built from comp.ctas.
                layout = inflater.inflate(R.layout.app_view_component_cta, parent, false);
                TextView component_title    = (TextView) layout.findViewById(R.id.component_title);
                TextView component_content  = (TextView) layout.findViewById(R.id.component_content);

                component_title.setText(comp.name);
                component_content.setText(comp.attr1);

                if(comp.background != null && app.premium_flag) {
                    final NestedScrollView frame = (NestedScrollView) layout.findViewById(R.id.component_frame);
                    String target = Utility.URL_COMP_BACKGROUND + comp.background;

                    Glide.with(context).load(target).apply(Utility.defaultRequestOptions()).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(comp.alpha));
                            }
                        }
                    });
                }
                // Content CTA
                FrameLayout view_content = (FrameLayout) layout.findViewById(R.id.frame_list);
                // The CTA list is inflated only when there is at least one button, leaving the
                // frame as inflated otherwise.
                if (comp.ctas.size() > 0) {
                    setCTAAdapter(context, view_content, comp, app);
                }
            } else {
                // Fallback for any other category, including 4 and 5 when the app is not premium:
                // rendered as plain text like category 0.
                layout = inflater.inflate(R.layout.ap_view_menu_txt, parent, false);
                TextView component_title    = (TextView) layout.findViewById(R.id.component_title);
                TextView component_content  = (TextView) layout.findViewById(R.id.component_content);

                component_title.setText(comp.name);
                component_content.setText(comp.attr1);

                if(comp.background != null && app.premium_flag) {
                    final NestedScrollView frame = (NestedScrollView) layout.findViewById(R.id.component_frame);
                    String target = Utility.URL_COMP_BACKGROUND + comp.background;

                    Glide.with(context).load(target).apply(Utility.defaultRequestOptions()).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                frame.setBackground(drawable);
                                frame.getBackground().setAlpha(Utility.scaleToAlphaInt(comp.alpha));
                            }
                        }
                    });
                }
            }
        }

        return layout;
    }

    /**
     * Applies the web view settings, download handling and navigation routing; header_image is a
     * numeric string where a value above 0 disables zoom, and any other value uses ASWP_ZOOM.
     */
    private static void setSmartWebView(Context c, WebView web_view, RelativeLayout loading_layout, String header_image) {
        WebSettings settings = web_view.getSettings();
        settings.setLoadWithOverviewMode(true);

        // isInteger is checked first so parseInt is never called on text such as "abc" or
        // null-like values.
        if(Utility.isInteger(header_image) && Integer.parseInt(header_image) > 0){
            settings.setBuiltInZoomControls(false); //disable zoom controls
            settings.setSupportZoom(false); //disable zooming
        } else {
            settings.setBuiltInZoomControls(true); //enable zoom controls
            settings.setSupportZoom(ASWP_ZOOM); //zooming as configured
        }

        // In offline mode the JavaScript setting is not touched, leaving the WebView default.
        if(!ASWP_OFFLINE) settings.setJavaScriptEnabled(ASWP_JSCRIPT);

        settings.setSaveFormData(ASWP_SFORM);
        settings.setGeolocationEnabled(ASWP_LOCATION);

        // File URLs may be loaded, but pages loaded from files cannot read other files or other
        // origins.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Every page request carries this fixed user agent instead of the WebView's own, which
        // servers can use to tell the app apart.
        settings.setUserAgentString("customapp");

        // Downloads bypass the web view and go through the system DownloadManager into the public
        // Downloads folder, with a notification when finished.
        web_view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                //for downloading directly through download manager
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // The page's cookies for the URL and its user agent are forwarded so the download
                // is made with the same session as the page.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(c.getString(R.string.dl_downloading));
                // The title and the saved file name both come from the URL, content disposition
                // and MIME type, so they match.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
                // The request is enqueued only if storage permission is already granted; otherwise
                // the user just sees a failure toast and nothing is queued.
                if (Utility.isStoragePermissionGranted(c)) {
                    dm.enqueue(request);
                    Toast.makeText(c, c.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(c, c.getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Hardware layers are used from KitKat; mixed HTTP content inside HTTPS pages is allowed
        // only on Lollipop and later, where the setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        web_view.setVerticalScrollBarEnabled(false);
        // Both overloads return true, so the web view never navigates on its own: every link goes
        // through openURL, which loads plain web URLs itself and turns special links into intents.
        web_view.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL((Activity)view.getContext(), web_view, loading_layout, url);
                return true;
            }
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openURL((Activity)view.getContext(), web_view, loading_layout, url);
                return true;
            }

            // Reverses the overlay openURL shows before loading, so the page appears only once it
            // has finished.
            public void onPageFinished(WebView view, String url) {
                loading_layout.setVisibility(View.GONE);
                web_view.setVisibility(View.VISIBLE);
            }
        });

        // The chrome client comes from AppViewActivity, so progress, dialogs and file choosers
        // behave as that activity defines; with any other context none is set.
        if (c instanceof AppViewActivity) {
            web_view.setWebChromeClient(((AppViewActivity) c).getWebChromeClient());
        }
    }
    /**
     * When offline only a toast is shown; the loading state and flag_loading are left unchanged,
     * so a later scroll can try again.
     */
    private static void loadList(final Context context, final RelativeLayout loading_layout, final Button reload_button, final Component component, final AbsListView list_view, final int component_list_position, final RelativeLayout cart_summary_layout, final App app) {
        if (Utility.isOnline(context))
            loadListOnline(context, loading_layout, reload_button, component, list_view, component_list_position, cart_summary_layout, app);
        else
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }
    /**
     * Posts the component uid, language and current page number; on success it rebuilds the list
     * adapter and updates the page counters, and every outcome ends in setReloadButton so the
     * spinner never stays up.
     */
    private static void loadListOnline(final Context context, final RelativeLayout loading_layout, final Button reload_button, final Component component, final AbsListView list_view, final int i, final RelativeLayout cart_summary_layout, final App app) {
        // Marks a fetch as running before the request is queued, so further scroll events do
        // nothing until a response or error arrives.
        setLoadingLayout(loading_layout, reload_button);
        // Kept in the shared field, so adapters built in setLists receive this request.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_VIEW_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            Log.d(TAG, String.format("[%s][%s] %s",TAG_LOAD_LIST,  Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj         = new JSONObject(response);
                boolean error           = jObj.getBoolean(Utility.TAG_ERROR);

                if (!error) {
                    JSONObject lists    = jObj.getJSONObject(TAG_LISTS);
                    JSONArray list      = lists.getJSONArray(TAG_LIST);

                    // The adapter is rebuilt before the page counters change, so the reload state
                    // computed just after uses the new counters.
                    setLists(context, component, list, list_view, i, cart_summary_layout, app);
                    // The server returns the page it served and the page count; setReloadButton
                    // then decides whether more pages remain.
                    component.currentPage                   = lists.getInt(TAG_CURRENT_PAGE);
                    component.numPage                       = lists.getInt(TAG_NUM_PAGE);
                    setReloadButton(loading_layout, reload_button, component);

                    } else {
                        // A server-reported error is logged and leaves the counters as they were,
                        // so the same page can be requested again.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",TAG_LOAD_LIST, Utility.TAG_LOG_ERROR, errorMsg));
                        setReloadButton(loading_layout, reload_button, component);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setReloadButton(loading_layout, reload_button, component);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures also just restore the reload button state; the user can retry
                // with it.
                Log.e(TAG, String.format("[%s][%s] %s",TAG_LOAD_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));
                setReloadButton(loading_layout, reload_button, component);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_HL,                      prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID,     component.view_uid);
                params.put(TAG_CURRENT_PAGE,           String.valueOf(component.currentPage));
                return params;
            }
        };
        // Queued under TAG_LOAD_LIST through the shared AppController queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST);
    }
    /**
     * Replaces component.items with the result of Item.fromJsonAppListView, given the old items
     * and the new array, then attaches a fresh adapter of the kind matching attr1, the same
     * mapping setListAdapter uses.
     */
    private static void setLists(Context context, Component component, JSONArray list_list, AbsListView list_view, int component_list_position, RelativeLayout cart_summary_layout, App app){
        component.items = Item.fromJsonAppListView(component.items, list_list);
        // The view's class decides between the grid adapters (types 1 to 3) and the list adapters
        // (types 0 and 4); a non-integer attr1 gives the standard grid or list.
        if (list_view instanceof GridView) {
            if (Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 2) { // Type == 2 -> Grid Item List
                list_view.setAdapter(new AppListGridInfoAdapter(context, R.layout.l_a_l_g_i, component.items, strReq, app.premium_flag));
            } else if (Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 3) { // Type == 3 -> Grid Item List + Space
                list_view.setAdapter(new AppListGridSpaceAdapter(context, R.layout.l_a_l_g_s, component.items, strReq, app.premium_flag));
            } else { // Type == 1 -> Standard Grid List
                list_view.setAdapter(new AppListGridAdapter(context, R.layout.l_a_l_g, component.items, strReq, app.premium_flag));
            }
        } else {
            if (Utility.isInteger(component.attr1) && Integer.parseInt(component.attr1) == 4) { // Type == 4 -> Detailed List
                list_view.setAdapter(new AppListListDetailAdapter(context, R.layout.lst_ap_lt_lt_detail, component.items, component_list_position, cart_summary_layout, strReq, app.premium_flag));
            } else { // Type == 0 -> Standard List
                list_view.setAdapter(new AppListListAdapter(context, R.layout.lst_ap_lt_lt, component.items, component_list_position, cart_summary_layout, strReq, app.premium_flag));
            }
        }
    }
    /**
     * Hides the button but keeps its space (INVISIBLE) while the spinner shows, and blocks further
     * scroll-triggered fetches.
     */
    private static void setLoadingLayout(RelativeLayout loading_layout, Button reload_button){
        reload_button.setVisibility(View.INVISIBLE);
        loading_layout.setVisibility(View.VISIBLE);
        flag_loading = true;
    }
    /**
     * Decides the idle state after a fetch or at build time from the component's page counters.
     */
    private static void setReloadButton(RelativeLayout loading_layout, Button reload_button, Component component) {
        // With pages left the button shows and fetching is allowed again; on the last page both
        // views are removed from layout and flag_loading stays true so scrolling cannot fetch past
        // the end.
        if(component.currentPage < component.numPage) {
            reload_button.setVisibility(View.VISIBLE);
            loading_layout.setVisibility(View.INVISIBLE);
            flag_loading = false;
        } else {
            reload_button.setVisibility(View.GONE);
            loading_layout.setVisibility(View.GONE);
            flag_loading = true;
        }
    }

    /**
     * Checked in order: connectivity, then tel:, whatsapp:, Google Maps web links, then the app's
     * own action links, then any other valid URL, which loads in the web view; anything else is
     * only logged.
     */
    private static void openURL(Activity activity, WebView web_view, RelativeLayout loading_layout, String url) {
        if (Utility.isOnline(activity)) {
            // Opens the dialer with the number filled in; nothing is called without the user.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                activity.startActivity(intent);
            } else if (url.startsWith("whatsapp:")) {
                Intent whatsAppIntent;
                try {
                    whatsAppIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    whatsAppIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the explicit component and selector leaves the intent to be
                    // resolved by its action and data alone.
                    whatsAppIntent.setComponent(null);
                    whatsAppIntent.setSelector(null);
                    // Started only when some installed activity can handle it; otherwise the link
                    // does nothing.
                    if(whatsAppIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(whatsAppIntent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (url.startsWith("https://www.google.com/maps")) {
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                activity.startActivity(mapIntent);
            } else if(Utility.isValidUrl(url) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION)) {
                if(url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW)) {
                    String pref = url.startsWith(Utility.PATTERN_LINK_ACTION+Utility.PATTERN_LINK_VIEW) ? Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW : Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW;
                    // The uid is everything after the matched prefix, for example the prefix
                    // followed by "abc123" opens item "abc123".
                    String content_uid = url.substring(pref.length());
                    Intent intent   = new Intent(activity, ItemViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, content_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                    activity.startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                } else if(url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW)) {
                    String pref = url.startsWith(Utility.PATTERN_LINK_ACTION+Utility.PATTERN_COMPONENT_VIEW) ? Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW : Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW;
                    String content_uid = url.substring(pref.length());
                    if (activity instanceof AppViewActivity) {
                        ((AppViewActivity) activity).selectComponent(content_uid);
                    }
                } else if(url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_ACTION_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_ACTION_VIEW)) {
                    // Unlike the other branches, pref here is only the action prefix, so each
                    // comparison below adds the specific action name to it.
                    String pref = url.startsWith(Utility.PATTERN_LINK_ACTION+Utility.PATTERN_ACTION_VIEW) ? Utility.PATTERN_LINK_ACTION : Utility.PATTERN_PROTOCOL_ACTION;

                    // Unmatched action names fall back to the admin type with no value;
                    // Utility.CTAOnClick then handles the button like a tapped CTA.
                    final CTAButton cta = new CTAButton();
                    cta.value    = null;
                    cta.type     = Utility.CTA_TYPE_ADMIN; // Default value

                    if (url.equals(pref + Utility.PATTERN_ACTION_ADMIN)) {
                        cta.type = Utility.CTA_TYPE_ADMIN;
                    } else if (url.equals(pref + Utility.PATTERN_ACTION_TOPUP)) {
                        cta.type = 8;
                    } else if (url.equals(pref + Utility.PATTERN_ACTION_WITHDRAW)) {
                        cta.type = 9;
                    } else if (url.startsWith(pref + Utility.PATTERN_ACTION_NEARME)) {
                        cta.type = 12;
                        // Anything after the action name and one separator character becomes the
                        // label; with nothing after it the label stays unset.
                        if (url.length() > (pref + Utility.PATTERN_ACTION_NEARME).length()+1) {
                            cta.label = url.substring((pref + Utility.PATTERN_ACTION_NEARME).length() + 1);
                        }
                    } else if (url.equals(pref + Utility.PATTERN_ACTION_CART)) {
                        cta.type = 13;
                    } else if (url.equals(pref + Utility.PATTERN_ACTION_ACCOUNT)) {
                        cta.type = 14;
                    } else if (url.startsWith(pref + Utility.PATTERN_ACTION_SEARCH)) {
                        cta.type = 15;
                        // The text after the action name and one separator is split on "/": for
                        // example "shoes/Shoes" gives value "shoes" and label "Shoes", while a
                        // single part sets only the value and parts past the second are ignored.
                        if (url.length() > (pref + Utility.PATTERN_ACTION_SEARCH).length()+1) {
                            String search = url.substring((pref + Utility.PATTERN_ACTION_SEARCH).length()+1);
                            if (search.length() > 0) {
                                String[] keyword = search.split("/");

                                int i = 0;
                                if (keyword.length >= 1) {
                                    cta.value = keyword[i];
                                }
                                if (keyword.length >= 2) {
                                    i++;
                                    cta.label = keyword[i];
                                }
                            }
                        }
                    } else if(url.equals(pref + Utility.PATTERN_ACTION_REGISTER_DRIVER)) {
                        cta.type = 16;
                    } else if(url.equals(pref + Utility.PATTERN_ACTION_REGISTER_PARTNER)) {
                        cta.type = 17;
                    }
                    // Runs with the shared PrefManager and request of the most recent generateView
                    // or list fetch.
                    Utility.CTAOnClick(activity, cta, prefManager, strReq,null);
                } else if(url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW)) {
                    // Everything after the form prefix is passed on as the form id.
                    String pref = url.startsWith(Utility.PATTERN_LINK_ACTION+Utility.PATTERN_FORM_VIEW) ? Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW : Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW;
                    String form_id = url.substring(pref.length());
                    Intent intent   = new Intent(activity, FormViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, form_id);
                    activity.startActivity(intent);
                } else {
                    // Plain web URLs show the spinner and hide the page until onPageFinished swaps
                    // them back.
                    loading_layout.setVisibility(View.VISIBLE);
                    web_view.setVisibility(View.GONE);
                    web_view.loadUrl(url);
                }
            } else {
                // Neither a valid URL nor an action link: nothing opens.
                Log.d(TAG_WEB_VIEW, activity.getString(R.string.wrong_url_format));
            }
        } else {
            // Offline, no link of any kind is followed.
            Toast.makeText(activity, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the frame, inflates the list or grid for the type in attr1 and returns it with its
     * adapter attached; a non-integer attr1 counts as type 0, and any number other than 1 to 4
     * falls to the standard list.
     */
    public static AbsListView setListAdapter(Context context, FrameLayout mview_list, Component component, int component_list_position, final RelativeLayout mcart_summary_layout, App app) {
        mview_list.removeAllViews();
        // Check .attr1 for Type of list
        // View = 0      -> Standard List
        // View = 1      -> Standard Grid List
        // View = 2      -> Grid Item List
        // View = 3      -> Grid Item List + Space
        // View = 4      -> Detailed List
        int type    = Utility.isInteger(component.attr1) ? Integer.parseInt(component.attr1) : 0;
        // Grid types read their column count from attr3, for example attr3 "4" gives four columns,
        // while null or non-numeric attr3 gives 3.
        if (type == 1) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ap_li_st_gr, null);
            mview_list.addView(layout);

            ExpandableHeightGridView list_grid = layout.findViewById(R.id.list_grid);
            list_grid.setExpanded(true);
            list_grid.setNumColumns(component.attr3 != null && Utility.isInteger(component.attr3) ? Integer.parseInt(component.attr3) : 3);

            list_grid.setAdapter(new AppListGridAdapter(context, R.layout.l_a_l_g, component.items, strReq, app.premium_flag));
            return list_grid;
        } else if (type == 2) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ap_li_st_gr_in, null);
            mview_list.addView(layout);

            ExpandableHeightGridView list_grid_info = layout.findViewById(R.id.list_grid_info);
            list_grid_info.setExpanded(true);
            list_grid_info.setNumColumns(component.attr3 != null && Utility.isInteger(component.attr3) ? Integer.parseInt(component.attr3) : 3);

            list_grid_info.setAdapter(new AppListGridInfoAdapter(context, R.layout.l_a_l_g_i, component.items, strReq, app.premium_flag));
            return list_grid_info;
        } else if (type == 3) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ap_li_st_gr_sp, null);
            mview_list.addView(layout);

            ExpandableHeightGridView list_grid_space = layout.findViewById(R.id.list_grid_space);
            list_grid_space.setExpanded(true);
            list_grid_space.setNumColumns(component.attr3 != null && Utility.isInteger(component.attr3) ? Integer.parseInt(component.attr3) : 3);

            list_grid_space.setAdapter(new AppListGridSpaceAdapter(context, R.layout.l_a_l_g_s, component.items, strReq, app.premium_flag));
            return list_grid_space;
        } else if (type == 4) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ap_li_st_li_de, null);
            mview_list.addView(layout);

            ListView list = (ListView) layout.findViewById(R.id.list);
            list.setAdapter(new AppListListDetailAdapter(context, R.layout.lst_ap_lt_lt_detail, component.items, component_list_position, mcart_summary_layout, strReq, app.premium_flag));
            return list;
        } else {
            // Type 0 and every unrecognized type end up here as the standard list.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.ap_li_st_li, null);
            mview_list.addView(layout);

            ListView list = (ListView) layout.findViewById(R.id.list);
            list.setAdapter(new AppListListAdapter(context, R.layout.lst_ap_lt_lt, component.items, component_list_position, mcart_summary_layout, strReq, app.premium_flag));
            return list;
        }
    }
    /**
     * Clears the frame and shows the component's CTA buttons in a list whose adapter also gets the
     * app and the current shared request.
     */
    public static void setCTAAdapter(Context context, FrameLayout mview_list, Component component, App app) {
        mview_list.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.app_cta_list, null);
        mview_list.addView(layout);

        ListView list = (ListView) layout.findViewById(R.id.list);
        list.setAdapter(new AppCTAListAdapter(context, R.layout.list_app_cta_list, component.ctas, app, strReq));
    }

}
