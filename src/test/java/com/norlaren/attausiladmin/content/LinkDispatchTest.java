/*
 * Checks how the web view clients route the URLs they are asked about, by calling
 * shouldOverrideUrlLoading directly through the base's open(). The component page's web view sends
 * tel links to the dialer and item links to the item screen. Component links move the pager, form
 * URLs open the form screen, map URLs go to the maps app and other web URLs load in place. The
 * item screen returns component links to the launcher as a result, and action names become calls
 * to action.
 */
package com.norlaren.attausiladmin.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.form.FormViewActivity;
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.hlp.Utility;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LinkDispatchTest extends ContentTest {

    @Test
    public void theComponentWebViewDispatchesEachKindOfLink() {
        AppViewActivity activity = launch();
        page(activity, 4);
        WebView web = activity.getComponent(4).webView;
        ShadowActivity shadow = shadowOf(activity);

        open(web, "tel:0211234567");
        Intent dial = shadow.getNextStartedActivity();
        // getNextStartedActivity takes each intent off the shadow's queue, so every later call
        // sees only what the next link started.
        assertEquals(Intent.ACTION_DIAL + " tel:0211234567", dial.getAction() + " " + dial.getData());
        open(web, "attausil://link/item-n2");
        Intent item = shadow.getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName() + " item-n2", item.getComponent().getClassName() + " " + item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        open(web, "attausil://component/comp-gallery");
        // A component link starts nothing; it moves the pager to that component's page, here the
        // gallery at position 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.app_view_pager)).getCurrentItem());
        open(web, "https://attausil.app/form/form-driver");
        Intent form = shadow.getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName() + " form-driver", form.getComponent().getClassName() + " " + form.getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));
        open(web, "https://www.google.com/maps/place/Monas");
        assertEquals("com.google.android.apps.maps", shadow.getNextStartedActivity().getPackage());
        open(web, "https://www.example.com/berita");
        // An ordinary web URL is loaded in the same web view instead of starting another app.
        assertEquals("https://www.example.com/berita", shadowOf(web).getLastLoadedUrl());
        open(web, "whatsapp://send?text=halo");
        open(web, "mailto:cs@attausil.app");
        // Neither the whatsapp link nor the mailto link started an activity, so the queue is empty
        // after both.
        assertNull(shadow.getNextStartedActivity());

        // With no active network even a tel link is held back, and the no-connection toast is
        // shown.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(web, "tel:0211234567");
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aComponentLinkOnTheItemScreenSelectsThatComponentsPage() {
        AppViewActivity activity = launch();
        ((ListView) page(activity, 1).findViewById(R.id.list)).getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ItemViewActivity item = item(started);

        open(webView(item), "attausil://component/comp-gallery");
        // On the item screen a component link finishes the screen with RESULT_OK. Delivering that
        // result to the launcher, as the system would, makes it select page 2.
        assertTrue(item.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(item).getResultIntent());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.app_view_pager)).getCurrentItem());
    }

    @Test
    public void actionNamesMakeTheirCallsToAction() {
        ItemViewActivity item = item(itemIntent("item-n2"));
        WebView web = webView(item);

        open(web, "attausil://action/admin");
        Intent admin = shadowOf(item).getNextStartedActivity();
        assertEquals(AppViewActivity.class.getName(), admin.getComponent().getClassName());
        assertEquals(Utility.CTA_TYPE_ADMIN, admin.getIntExtra(Utility.EXTRA_SELECTED_TYPE, 0));

        open(web, "https://attausil.app/action/search/sepatu/Sepatu");
        // The search action is not available in this app, so nothing starts and the not-available
        // toast appears.
        assertNull(shadowOf(item).getNextStartedActivity());
        assertEquals(item.getString(R.string.cta_not_available), ShadowToast.getTextOfLatestToast());

        // an unknown action name keeps the default: the admin pages
        open(web, "attausil://action/lainnya");
        assertEquals(AppViewActivity.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
    }
}
