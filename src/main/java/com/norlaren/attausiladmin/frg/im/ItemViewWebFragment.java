/*
 * Shows one item of the app inside a WebView that lives in ItemViewActivity. When the view is
 * created the fragment takes the item from the activity and sets up the web view. Type 7 items are
 * HTML that is rendered locally; if that HTML holds account placeholders, a balance request fills
 * them in first. Any other item's content is treated as a URL. Every link the page follows goes
 * through openURL, which sends it to the dialer, WhatsApp, Maps, an in-app screen or action, or
 * loads it in the same view. The isFirst flag is shared by onCreateView, openURL and
 * onDestroyView, and strReq holds the request that onDestroy cancels.
 */
package com.norlaren.attausiladmin.frg.im;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.form.FormViewActivity;
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Log;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.SmartWebView;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.CTAButton;
import com.norlaren.attausiladmin.model.Item;

import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewWebFragment extends Fragment {

    /**
     * Log tag used for response, error and URL-parse messages.
     */
    private static final String TAG = ItemViewWebFragment.class.getSimpleName();

    /**
     * Copied once from SmartWebView when the class initializes. setSmartWebView reads ZOOM,
     * JSCRIPT, OFFLINE, SFORM and LOCATION.
     */
    static boolean ASWP_JSCRIPT = SmartWebView.ASWP_JSCRIPT;
    static boolean ASWP_MULFILE = SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS = SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR = SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM = SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM = SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE = SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL = SmartWebView.ASWP_EXTURL;

    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Serves as the log prefix for the balance call and as the Volley queue tag it is added under.
     */
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";
    private static final String TAG_WEB_VIEW = "web_view";
    /**
     * JSON key of the account object in the balance response; when it is null or absent, anonymous
     * defaults are used.
     */
    private static final String TAG_PROFILE = "profile";

    // like
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_FLAG_LIKE = "flag_like";

    private View rootView;
    /**
     * Built from rootView and the host activity in onCreateView, and also stored as rootView's
     * tag.
     */
    private ViewHolder viewHolder;

    /**
     * Set from ItemViewActivity before the first load. loadItem and setSmartWebView read its
     * title, type, content and style directly, so it must be present by then.
     */
    private Item item;

    /**
     * Holds the last balance request so onDestroy can cancel it. It is also passed to
     * Utility.CTAOnClick, where it is null if no balance request was made.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    /**
     * Stays true while the first load runs, so links opened by that load can finish the host
     * activity. Once the view is built it is false, so links the user taps later leave the
     * activity open.
     */
    private Boolean isFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.frg_web, container, false);

        // The activity is passed because the toolbar title lives in the activity's layout, not in
        // this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // Loads once per view: a view made again after returning from the back stack is a new web
        // view, so it loads the item again. onDestroyView sets the flag back.
        if (isFirst) {
            if (getActivity() instanceof ItemViewActivity) {
                // The item is only taken when the host is an ItemViewActivity.
                item = ((ItemViewActivity) getActivity()).getItem();
            }
            loadItem();
            // Cleared only after loadItem, so any openURL call made during the initial load still
            // sees true.
            isFirst = false;
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
    }

    private void loadItem() {
        // Writes to the activity's toolbar, so the title follows the item shown here.
        viewHolder.toolbarText.setText(item.title);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // From API 21, third-party cookies are enabled per WebView; older versions do not have
            // this call.
            cookieManager.setAcceptThirdPartyCookies(viewHolder.webView, true);
        }

        // The settings and clients must be in place before any content is loaded, including the
        // download and link handling below.
        setSmartWebView();

        //Load HTML data
        if (
                (item.type == 7 && (item.content.contains("{saldo}") || item.content.contains("{nama}")
                        || item.content.contains("{username}") || item.content.contains("{userid}")))
        ) {
            // Example: type 7 content "Hello {nama}" needs account data, so it goes through the
            // online balance path. Type 7 content without placeholders is rendered at once below.
            viewBalance();
        } else if (item.type == 7) {
            // Wraps the item's HTML in a page with a device-width viewport, the W3.CSS stylesheet,
            // large text, and images scaled down to the screen width.
            viewHolder.webView.loadDataWithBaseURL("", "<html><head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\">" +
                    "</head><body><style type=\"text/css\">body,* {font-size: large;}" +
                    "img{display: inline;height: auto;max-width: 100% !important;}" +
                    "</style>" +
                    item.content +
                    "</body></html>", "text/html", "UTF-8", "");
        } else {
            // The URL goes through openURL rather than loadUrl, so in-app schemes are handled too.
            // Because isFirst is still true, a link-view or action URL here finishes the host
            // activity.
            openURL(item.content);
        }
    }

    /**
     * Needs both a connection and a login. If either is missing it shows a toast and loads nothing
     * into the web view.
     */
    private void viewBalance() {
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewBalanceOnline() {

        // POSTs the form fields from getParams to the balance endpoint. The page is built only
        // when the response arrives.
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);

                    //Check error node
                    boolean error = obj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {

                        String content;
                        if (!obj.isNull(TAG_PROFILE)) {
                            JSONObject profileObj = obj.getJSONObject(TAG_PROFILE);

                            // The account fields used below (currency, balance_total, name,
                            // username, view_uid) are read from this object.
                            Account account = new Account(profileObj, 8);

                            // String.replace swaps every occurrence. Example: currency "USD" and
                            // balance_total 1500000 in an en-US locale turn "{saldo}" into "USD
                            // 1,500,000".
                            content = item.content.replace("{saldo}", String.format(Locale.getDefault(),"%s %s",account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)))
                                    .replace("{nama}", account.name)
                                    .replace("{username}", account.username)
                                    .replace("{userid}", account.view_uid);
                        }else {
                            // Without a profile, "{saldo}" becomes "0", "{userid}" becomes "-",
                            // and both name placeholders become the anonymous-user label.
                            content = item.content.replace("{saldo}", "0")
                                    .replace("{nama}", getString(R.string.user_anonymous))
                                    .replace("{username}", getString(R.string.user_anonymous))
                                    .replace("{userid}", "-");
                        }

                        // Uses the same page wrapper as the type 7 branch in loadItem, so both
                        // paths look alike.
                        viewHolder.webView.loadDataWithBaseURL("", "<html><head>" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\">" +
                                "</head><body><style type=\"text/css\">body,* {font-size: large;}" +
                                "img{display: inline;height: auto;max-width: 100% !important;}" +
                                "</style>" +
                                content +
                                "</body></html>", "text/html", "UTF-8", "");

                    } else {
                        //Get the error message
                        String errorMsg = obj.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, errorMsg));

                        // The server's own message is shown to the user as well as logged.
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A parse failure is only printed; the web view stays empty.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, and the user sees no toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to balance url
                Map<String, String> params = new HashMap<>();

                // Token and language come from stored preferences; the app uid comes from a string
                // resource.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onDestroy() {

        // Cancelling here stops the listener from touching the web view or toasting after the
        // fragment is gone; a screen that only stopped still gets its page.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onDestroy();
    }

    /**
     * Caches the three views the fragment touches. toolbarText comes from the activity, while
     * webView and loadingLayout come from the fragment's own layout.
     */
    public static class ViewHolder {
        @NonNull
        public final TextView toolbarText;

        @NonNull
        public final WebView webView;

        @NonNull
        public final RelativeLayout loadingLayout;

        public ViewHolder(@NonNull View rootView, Activity mActivity) {

            toolbarText = (TextView) mActivity.findViewById(R.id.toolbar_title);
            webView = (WebView) rootView.findViewById(R.id.web_view);
            loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading);

        }
    }

    private void setSmartWebView() {

        WebSettings webSet = viewHolder.webView.getSettings();

        webSet.setLoadWithOverviewMode(true);

        // A positive style turns zoom off completely. Otherwise the built-in controls stay on and
        // pinch zoom follows ASWP_ZOOM.
        if (item.style > 0) {
            webSet.setBuiltInZoomControls(false);
            webSet.setSupportZoom(false);
        } else {
            webSet.setBuiltInZoomControls(true);
            webSet.setSupportZoom(ASWP_ZOOM);
        }

        if (!ASWP_OFFLINE) {
            // When ASWP_OFFLINE is set, JavaScript is left at the WebView default.
            webSet.setJavaScriptEnabled(ASWP_JSCRIPT);
        }
        webSet.setSaveFormData(ASWP_SFORM);
        webSet.setGeolocationEnabled(ASWP_LOCATION);

        // Plain file access is on, but file URLs may not read other files or other origins.
        webSet.setAllowFileAccess(true);
        webSet.setAllowFileAccessFromFileURLs(false);
        webSet.setAllowUniversalAccessFromFileURLs(false);
        // Together with overview mode, a wide viewport makes pages zoom out to fit the screen
        // width.
        webSet.setUseWideViewPort(true);
        webSet.setDomStorageEnabled(true);
        webSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        /*Web Browser*/
        webSet.setUserAgentString("customapp");

        viewHolder.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Gives the download the page's cookies and user agent so that session-bound files
                // can be fetched. The name is guessed from the URL, content disposition and MIME
                // type, and the file goes to public Downloads.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(getString(R.string.dl_downloading));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);

                // The request is built first but only queued when storage permission is granted;
                // otherwise only a failure toast appears.
                if (Utility.isStoragePermissionGranted(getContext())) {
                    dm.enqueue(request);
                    Toast.makeText(getContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages draw on a hardware layer from API 19 onward.
            viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // HTTP resources do not load inside HTTPS pages.
            webSet.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        viewHolder.webView.setVerticalScrollBarEnabled(false);

        viewHolder.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // This undoes the hiding done before loadUrl in openURL, so the loading view stays
                // up until the page has finished.
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from navigating on its own; openURL alone
                // decides what happens to every link.
                openURL(url);
                return true;

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();

                openURL(url);
                return true;

            }
        });

        // The activity supplies the chrome client and keeps a reference to this web view for its
        // own use.
        if (getContext() instanceof ItemViewActivity) {
            viewHolder.webView.setWebChromeClient(((ItemViewActivity) getContext()).getWebChromeClient());
            ((ItemViewActivity) getContext()).setWebView(viewHolder.webView);
        }

    }

    /**
     * Offline, nothing is opened, not even tel: links, and a toast is shown. Specific schemes are
     * checked before the general URL test, so they never load in the view.
     */
    private void openURL(String url) {
        if (Utility.isOnline(getActivity())) {
            if (url.startsWith("tel:")) {
                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(dial);

            } else if (url.startsWith("whatsapp:")) {
                try {
                    // The parsed intent gets BROWSABLE and has its component and selector cleared,
                    // so only a browsable app can take it. It starts only when an activity
                    // resolves.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }

            } else if (url.startsWith("https://www.google.com/maps")) {

                Uri navigation = Uri.parse(url);
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
                // Maps links are sent to the Google Maps app package instead of being loaded here.
                navigationIntent.setPackage("com.google.android.apps.maps");
                getContext().startActivity(navigationIntent);

            } else if (Utility.isValidUrl(url) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION)) {

                // Each in-app route accepts either PATTERN_LINK_ACTION or PATTERN_PROTOCOL_ACTION
                // before its route name. The id is whatever follows the matched prefix. Example:
                // PATTERN_LINK_ACTION + PATTERN_LINK_VIEW + "42" gives "42".
                if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW)) {

                    String linkViewId = url.substring((url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW)) ? (Utility.PATTERN_LINK_ACTION + Utility.PATTERN_LINK_VIEW).length() : (Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_LINK_VIEW).length());

                    Intent intent = new Intent(getContext(), ItemViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, linkViewId);
                    intent.putExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                    if (getContext() != null) {
                        getContext().startActivity(intent);
                    }
                    // Only during the initial load does the new item screen replace this one; a
                    // tapped link stacks on top of it.
                    if (isFirst) {
                        getActivity().finish();
                    }

                } else if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW)) {

                    String menuViewUid = url.substring((url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW)) ? (Utility.PATTERN_LINK_ACTION + Utility.PATTERN_COMPONENT_VIEW).length() : (Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_COMPONENT_VIEW).length());

                    // Hands the component uid back to the caller as RESULT_OK and always closes
                    // this screen.
                    Intent intent = new Intent();
                    intent.putExtra(Utility.RESULT_MENU_VIEW_UID, menuViewUid);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                } else if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_ACTION_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_ACTION_VIEW)) {

                    final String prefix = (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_ACTION_VIEW)) ? Utility.PATTERN_LINK_ACTION : Utility.PATTERN_PROTOCOL_ACTION;

                    // Type starts as admin, so an action that matches no branch below still runs
                    // as the admin action. The numeric types below are passed on as they stand.
                    CTAButton ctaButton = new CTAButton();
                    ctaButton.value = null;
                    ctaButton.type = Utility.CTA_TYPE_ADMIN;

                    if (url.equals(prefix + Utility.PATTERN_ACTION_ADMIN)) {
                        ctaButton.type = Utility.CTA_TYPE_ADMIN;

                    } else if (url.equals(prefix + Utility.PATTERN_ACTION_TOPUP)) {
                        ctaButton.type = 8;

                    } else if (url.equals(prefix + Utility.PATTERN_ACTION_WITHDRAW)) {
                        ctaButton.type = 9;

                    } else if (url.startsWith(prefix + Utility.PATTERN_ACTION_NEARME)) {
                        ctaButton.type = 12;
                        // One separator character after the action is skipped. A label is set only
                        // when at least one character follows it.
                        if (url.length() > (prefix + Utility.PATTERN_ACTION_NEARME).length() + 1) {
                            ctaButton.label = url.substring((prefix + Utility.PATTERN_ACTION_NEARME).length() + 1);
                        }
                    }
                    else if (url.equals(prefix + Utility.PATTERN_ACTION_CART)) {
                        ctaButton.type = 13;

                    } else if (url.equals(prefix + Utility.PATTERN_ACTION_ACCOUNT)) {
                        ctaButton.type = 14;

                    } else if (url.startsWith(prefix + Utility.PATTERN_ACTION_SEARCH)) {
                        ctaButton.type = 15;
                        // search value and label follow the action, separated by "/"
                        if (url.length() > (prefix + Utility.PATTERN_ACTION_SEARCH).length() + 1) {
                            // Example: prefix + PATTERN_ACTION_SEARCH + "/pizza/Food" gives value
                            // "pizza" and label "Food". Without a second segment only the value is
                            // set.
                            String searchStr = url.substring((prefix + Utility.PATTERN_ACTION_SEARCH).length() + 1);
                            if (searchStr.length() > 0) {
                                String[] buttonStr = searchStr.split("/");
                                if (buttonStr.length >= 1) {
                                    ctaButton.value = buttonStr[0];
                                }
                                if (buttonStr.length >= 2) {
                                    ctaButton.label = buttonStr[1];
                                }
                            }
                        }

                    } else if (url.equals(prefix + Utility.PATTERN_ACTION_REGISTER_DRIVER)) {
                        ctaButton.type = 16;

                    } else if (url.equals(prefix + Utility.PATTERN_ACTION_REGISTER_PARTNER)) {
                        ctaButton.type = 17;
                    }

                    // Runs the action through the shared handler. As with link views, the screen
                    // is closed only when the action came from the initial load.
                    Utility.CTAOnClick(getContext(), ctaButton, prefManager, strReq, null);
                    if (isFirst) {
                        getActivity().finish();
                    }

                } else if (url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW) || url.startsWith(Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW)) {

                    String formId = url.substring((url.startsWith(Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW)) ? (Utility.PATTERN_LINK_ACTION + Utility.PATTERN_FORM_VIEW).length() : (Utility.PATTERN_PROTOCOL_ACTION + Utility.PATTERN_FORM_VIEW).length());

                    Intent intent = new Intent(getContext(), FormViewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, formId);
                    // Form links open a new screen and leave this one in place.
                    getContext().startActivity(intent);

                } else {

                    // The web view stays hidden behind the loading layout until onPageFinished
                    // swaps them back.
                    viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                    viewHolder.webView.setVisibility(View.GONE);
                    viewHolder.webView.loadUrl(url);

                }
            } else {
                // Strings that are neither valid URLs nor action-protocol links are only logged.
                Log.d(TAG_WEB_VIEW, getString(R.string.wrong_url_format));
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        isFirst = true;
    }
}
