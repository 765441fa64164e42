/*
 * Robolectric tests for page 8 of AppViewActivity, which holds the sales and balance tabs. They
 * cover the sales list and its sell order detail screen, the balance list, and how the admin
 * role's manager flags choose which tabs appear. Each test edits the data the app loads before
 * opening the page through transactions(). It then polls with waitFor until the views reach the
 * expected state, rather than asserting straight after launch.
 */
package com.norlaren.attausiladmin.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.ordersell.OrderSellDetailActivity;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.widget.tablayout.AdminInfoTransactionTabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class TransactionsTest extends AppTest {

    /**
     * Every test starts here, so if the page order changes, the index passed to showPage must
     * change with it.
     */
    private static AppViewActivity transactions() {
        AppViewActivity activity = launch();
        showPage(activity, 8);
        return activity;
    }

    /**
     * Passes when every expected string is among the view's texts, in any order and with other
     * texts allowed. The failure message prints everything shown.
     */
    private static void assertShows(View view, String... expected) {
        List<String> shown = texts(view);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(expected)));
    }

    @Test
    public void salesTabListsSellOrdersAndOpensTheSellOrderWhichReloads() throws Exception {
        AppViewActivity activity = transactions();
        ListView list = activity.findViewById(R.id.sales_list);
        // The list must settle on exactly two rows before its rows are read; checking earlier
        // could find the list half filled.
        waitFor(() -> list.getChildCount() == 2);
        assertShows(list.getChildAt(0), "ATS-S-0001", "Kiki Amelia", "Dalam perjalanan", "Mitra: Joko Mart");
        assertShows(list.getChildAt(1), "ATS-S-0002", "Lukman Hakim", "Menunggu pengemudi");
        // assertShows cannot prove that a text is absent. This line checks that a row whose order
        // has no partner shows no partner line at all.
        assertFalse(texts(list.getChildAt(1)).toString().contains("Mitra"));

        // Clicking the first row's detail text must start OrderSellDetailActivity with that row's
        // order id, ord-s1, as the extra.
        list.getChildAt(0).findViewById(R.id.detail_text).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ord-s1", started.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));

        // The detail screen is built from the captured intent so it receives the same order id.
        // Recreating it checks that the order still loads after a configuration change.
        ActivityController<OrderSellDetailActivity> detail = Robolectric.buildActivity(OrderSellDetailActivity.class, started).setup();
        detail.recreate();
        View shown = detail.get().findViewById(R.id.container);
        waitFor(() -> texts(shown).contains("ATS-S-0001"));
        assertShows(shown, "Dalam perjalanan", "Pelanggan: Kiki Amelia", "Mitra: Joko Mart", "Total: Rp 125,000");

        // rotated, then left and back: the order changes on the server; the broadcast and the list show it
        detail.pause().stop().restart().resume();
        // Only the stored order's status changes here, with no request from the app. The screen
        // learns of it solely through the broadcast on the next line, and status 2 must then show
        // as "Selesai".
        backend.find("orders", "unique_id", "ord-s1").put("order_status", 2);
        detail.get().sendBroadcast(new Intent(Utility.BROADCAST_FILTER_ORDER_SELL));
        waitFor(() -> texts(shown).contains("Selesai"));
        // Returning with RESULT_CANCELED must still make the list reload its first row, so the
        // list's refresh cannot depend on a success result.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        waitFor(() -> texts(list.getChildAt(0)).contains("Selesai"));
    }

    @Test
    public void balanceTabListsTheAppsBalanceChangesNewestFirst() throws Exception {
        // Adds a newer change of type 1 and value 5000 to the seeded one. Row 0 must then be this
        // entry, shown as "- Rp 5,000", which proves newest first and the sign for type 1.
        backend.table("balance_changes").put(new JSONObject().put("view_uid", "bal-2").put("account_view_uid", "acc-p3")
                .put("name", "Joko Mart").put("type", 1).put("value", 5000).put("balance", 895000)
                .put("note", "Koreksi").put("creation_date", "2026-12-05 10:00:00").put("currency", "Rp"));
        AppViewActivity activity = transactions();
        AdminInfoTransactionTabLayout tabs = activity.findViewById(R.id.admin_info_transaction_tab);
        tabs.getTabAt(1).select();
        // The pager must reach item 1 before the tab title's colour is compared.
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.admin_info_transaction_pager)).getCurrentItem() == 1);
        TextView title = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_menu_text);
        // The selected tab's title takes the colour from the app's preference.
        assertEquals(Utility.getColorByPref(activity), title.getCurrentTextColor());

        ListView list = activity.findViewById(R.id.balance_report_list);
        waitFor(() -> list.getChildCount() == 2);
        assertShows(list.getChildAt(0), "Joko Mart", "- Rp 5,000", "Koreksi");
        assertShows(list.getChildAt(1), "Joko Mart", "+ Rp 900,000", "Setoran awal");
    }

    /** The seeded admin is a manager: only the manager flags count (the seed's CS sales flag is "1"). */
    @Test
    public void theAdminLevelsFlagsPickTheTabs() throws Exception {
        AppViewActivity salesOnly = withFlags("1", "0");
        // With only one flag set, the tab strip is hidden. The other tab's list is never created,
        // so looking it up gives null.
        assertEquals(View.GONE, salesOnly.findViewById(R.id.admin_info_transaction_tab).getVisibility());
        waitFor(() -> salesOnly.findViewById(R.id.sales_list) != null);
        assertNull(salesOnly.findViewById(R.id.balance_report_list));

        AppViewActivity balanceOnly = withFlags("0", "1");
        assertEquals(View.GONE, balanceOnly.findViewById(R.id.admin_info_transaction_tab).getVisibility());
        waitFor(() -> balanceOnly.findViewById(R.id.balance_report_list) != null);
        assertNull(balanceOnly.findViewById(R.id.sales_list));

        AppViewActivity none = withFlags("0", "0");
        assertEquals(View.GONE, none.findViewById(R.id.admin_info_transaction_tab).getVisibility());
        // With neither flag set, the no-access view is shown instead of the tabs.
        assertEquals(View.VISIBLE, none.findViewById(R.id.admin_info_transaction_no_access).getVisibility());
    }

    private static AppViewActivity withFlags(String sales, String balance) throws Exception {
        // The flags are written as the strings "1" and "0" into the stored admin role before
        // launch, so the activity reads them when it starts.
        backend.db.getJSONObject("admin_role").put("admin_role_manager_sales", sales).put("admin_role_manager_balance", balance);
        return transactions();
    }
}
