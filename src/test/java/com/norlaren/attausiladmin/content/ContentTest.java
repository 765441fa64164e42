package com.norlaren.attausiladmin.content;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.hlp.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the content tests: a component's page, the item screen and its web view. */
abstract class ContentTest extends AppTest {

    /** Shows the component's page at this position and answers its view. */
    static View page(AppViewActivity activity, int position) {
        showPage(activity, position);
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.app_view_pager + ":" + position);
        return fragment.getView();
    }

    static Intent itemIntent(String viewUid) {
        return new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, viewUid);
    }

    /** Runs the item screen and waits until its item is there. */
    static ItemViewActivity item(Intent intent) {
        ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        // Both must be present, because the fragment holding the web view comes after the item.
        waitFor(() -> activity.getItem() != null && webView(activity) != null);
        return activity;
    }

    static WebView webView(ItemViewActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // This returns null until the fragment and its view exist, so waitFor can poll it.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.web_view);
    }

    /** The HTML the web view was given, once it has some. */
    static String html(WebView webView) {
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static void open(WebView webView, String url) {
        // The web view client is called directly, as if the page followed the link, without any
        // page load first.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
