/*
 * Follows a tapped list row into the item screen and checks what it renders: the title, the HTML
 * with profile placeholders filled in, the mixed-content setting and the download handling. It
 * also checks the reload after a back-stack return, the guest fallback without a profile, and a
 * link item that hands off to the form screen. The base's item() waits until both the item and its
 * web view exist before any assertion.
 */
package com.norlaren.attausiladmin.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.form.FormViewActivity;
import com.norlaren.attausiladmin.act.item.ItemViewActivity;
import com.norlaren.attausiladmin.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ItemScreenTest extends ContentTest {

    @Test
    public void aTappedRowOpensItsItemWithThePlaceholdersFilledFromTheProfile() {
        AppViewActivity activity = launch();
        ListView list = page(activity, 1).findViewById(R.id.list);
        list.getChildAt(0).performClick();
        // The row starts the item screen for a result under REQUEST_ITEM_VIEW, which lets the
        // launcher act on what the screen returns. The first row carries its item's view id.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Utility.REQUEST_ITEM_VIEW, started.requestCode);
        assertEquals("item-n1", started.intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));

        ItemViewActivity item = item(started.intent);
        assertEquals("Promo Akhir Tahun", ((TextView) item.findViewById(R.id.toolbar_title)).getText().toString());
        // Each placeholder in the item's HTML is replaced from the profile: the name, the balance
        // with thousands commas, the username and the account id.
        assertTrue(html(webView(item)).contains("<h2>Halo Rina Admin</h2><p>Saldo Anda Rp 2,500,000</p><p>Username: rina, ID: acc-admin-1</p>"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(item).getSettings().getMixedContentMode());

        // a download needs the storage permission
        DownloadListener download = shadowOf(webView(item)).getDownloadListener();
        // The first download is refused with a toast because the write-storage permission is
        // missing. Once the permission is granted, the same call enqueues one DownloadManager
        // request.
        download.onDownloadStart(Utility.URL_BASE + "a.pdf", "", null, "application/pdf", 1);
        assertEquals(item.getString(R.string.list_download_failed_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.onDownloadStart(Utility.URL_BASE + "a.pdf", "", null, "application/pdf", 1);
        assertEquals(1, shadowOf((DownloadManager) item.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aViewMadeAgainOnReturnFromTheBackStackLoadsTheItemAgain() {
        ItemViewActivity item = item(itemIntent("item-n1"));
        // Replacing the item fragment on the back stack destroys its view. Clearing the title and
        // then popping back shows that the returning view fills both the title and the web view
        // again.
        item.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commitAllowingStateLoss();
        item.getSupportFragmentManager().executePendingTransactions();
        TextView title = item.findViewById(R.id.toolbar_title);
        title.setText(null);
        item.getSupportFragmentManager().popBackStackImmediate();
        assertEquals("Promo Akhir Tahun", title.getText().toString());
        assertTrue(html(webView(item)).contains("<h2>Halo Rina Admin</h2>"));
    }

    @Test
    public void withoutAProfileThePlaceholdersAreAnonymous() {
        // With the profile removed, the placeholders take their guest values: a guest name, 0 for
        // the balance and a dash for the id.
        backend.db.remove("profile");
        ItemViewActivity item = item(itemIntent("item-n1"));

        assertTrue(html(webView(item)).contains("<h2>Halo Tamu</h2><p>Saldo Anda 0</p><p>Username: Tamu, ID: -</p>"));
    }

    @Test
    public void aLinkItemOpensItsFormPage() {
        // A link item starts FormViewActivity by itself once the item loads. The form screen then
        // loads URL_FORM_VIEW followed by the form id.
        ItemViewActivity item = item(itemIntent("item-n3"));
        Intent form = shadowOf(item).getNextStartedActivity();
        assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());

        FormViewActivity formView = Robolectric.buildActivity(FormViewActivity.class, form).setup().get();
        assertEquals(Utility.URL_FORM_VIEW + "form-driver",
                shadowOf((WebView) formView.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
