/*
 * Covers the driver side of orders: the driver info page with its on-the-way, waiting and history
 * tabs, and the order detail screen with its price adjustment dialog. A @Before hook registers a
 * LocationService binder so the detail screen's binding succeeds. Tests reach the detail screen
 * either by clicking a waiting row or through openDialog, which keeps the controller in detail for
 * later lifecycle calls. They check what the dialog sends to the backend, which statuses keep it
 * read only and how a bad value is refused. They also check that recreation, a return from the
 * background and late answers leave no dialog behind while the order still reloads.
 */
package com.norlaren.attausiladmin.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.ord.OrderDetailActivity;
import com.norlaren.attausiladmin.frg.driver.DriverInfoDashboardFragment;
import com.norlaren.attausiladmin.frg.driver.DriverInfoFragment;
import com.norlaren.attausiladmin.frg.driver.DriverInfoWaitingFragment;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.service.LocationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DriverOrderTest extends AppTest {

    /**
     * Set by openDialog, so a test can pause, stop, recreate or destroy the screen it opened.
     */
    private ActivityController<OrderDetailActivity> detail;

    /** OrderDetailActivity binds LocationService: the binding hands over the service's own binder, as a device does. */
    @Before
    public void bindableLocationService() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, LocationService.class), service.onBind(null));
    }

    @Test
    public void driverPageListsOrdersAndTheDetailAdjustsThePrice() throws Exception {
        AppViewActivity activity = launch();
        // Page 9 holds DriverInfoFragment, whose child pages each carry a driver_order_list.
        showPage(activity, 9);
        RecyclerView onTheWay = list(activity, DriverInfoDashboardFragment.class);
        RecyclerView waiting = list(activity, DriverInfoWaitingFragment.class);
        // The two tabs load separately, so the test waits until each list has rows.
        waitFor(() -> onTheWay.getAdapter().getItemCount() > 0 && waiting.getAdapter().getItemCount() > 0);
        // The first on-the-way row begins with the order code, the customer line and the status
        // text.
        assertEquals(List.of("ATS-0002", "Pelanggan: Lukman Hakim", "Dalam perjalanan"), texts(row(onTheWay)).subList(0, 3));
        assertEquals(1, waiting.getAdapter().getItemCount());

        // row lays the list out before taking its first child; clicking that child starts the
        // detail screen for the order.
        row(waiting).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), intent.getComponent().getClassName());
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        View adjust = detail.findViewById(R.id.driver_order_detail_adjust_button);
        // Waiting until the adjust button is visible gives the screen time to load the order
        // before its texts are read.
        waitFor(() -> adjust.getVisibility() == View.VISIBLE);
        assertTrue(texts(detail.findViewById(R.id.container)).containsAll(List.of("ATS-0001", "Menunggu pengemudi")));
        assertEquals("Detail Order", ((TextView) detail.findViewById(R.id.toolbar_title)).getText().toString());

        adjust.performClick();
        // Spinner index 1 with a value of 3000 is stored as -3000 below, so that choice subtracts
        // the value.
        Dialog dialog = dialog();
        ((Spinner) dialog.findViewById(R.id.dialog_adjust_type)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.dialog_adjust_type_value)).setText("3000");
        ((EditText) dialog.findViewById(R.id.dialog_note)).setText("Jalan ditutup");
        dialog.findViewById(R.id.dialog_adjust_submit).performClick();
        // The dialog's closing marks the end of the submit; only then are the backend and the
        // screen checked.
        waitFor(() -> !dialog.isShowing());

        JSONObject stored = backend.find("orders", "unique_id", "ord-1");
        assertEquals(-3000, stored.getInt("driver_adjust_price"));
        assertEquals("Jalan ditutup", stored.getString("driver_adjust_note"));
        // The stored note reappears on the detail screen with the Catatan prefix.
        assertTrue(texts(detail.findViewById(R.id.container)).contains("Catatan: Jalan ditutup"));
    }

    @Test
    public void dialogKeepsOtherStatusesReadOnlyAndRefusesABadValue() {
        // ord-2 is on its way: its dialog shows the stored adjustment, Kurangkan with 5000, but it
        // locks the type and hides submit.
        Dialog onTheWay = openDialog("ord-2");
        Spinner type = onTheWay.findViewById(R.id.dialog_adjust_type);
        assertEquals("Kurangkan", type.getSelectedItem());
        assertEquals("5000", ((EditText) onTheWay.findViewById(R.id.dialog_adjust_type_value)).getText().toString());
        assertFalse(type.isEnabled());
        assertEquals(View.GONE, onTheWay.findViewById(R.id.dialog_adjust_submit).getVisibility());

        Dialog waiting = openDialog("ord-1");
        ((EditText) waiting.findViewById(R.id.dialog_adjust_type_value)).setText("-3");
        View submit = waiting.findViewById(R.id.dialog_adjust_submit);
        submit.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_adjust_value_error), ShadowToast.getTextOfLatestToast());
        assertTrue("nothing is sent", submit.isEnabled());
    }

    @Test
    public void theHistoryTabIsSelectedAgainWhenTheWaitingTabIsGoneOnReturn() {
        AppViewActivity activity = launch();
        showPage(activity, 9);
        ((TabLayout) activity.findViewById(R.id.driver_info_tab)).getTabAt(2).select();
        // Clearing the waiting flag, then leaving for page 0 and coming back, rebuilds the tabs
        // without the waiting one, so history moves from index 2 to index 1.
        new PrefManager(activity).setDriverWaitingFlag(0);
        showPage(activity, 0);
        showPage(activity, 9);
        TabLayout tabs = activity.findViewById(R.id.driver_info_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    /** Rotated with the dialog open, then left and come back: the dialog closes, the order still reloads. */
    @Test
    public void aRecreatedDetailClosesTheDialogAndStillReloads() throws Exception {
        // openDialog also sets detail, which the lifecycle calls below act on.
        openDialog("ord-1");
        // recreate replaces the activity, so views are read from detail.get() after it.
        detail.recreate();
        View shown = detail.get().findViewById(R.id.container);
        waitFor(() -> texts(shown).contains("ATS-0001"));
        assertNull(detail.get().getSupportFragmentManager().findFragmentByTag("AdjustPriceDialog"));
        // A full trip to the background and back comes before the backend changes, so both reload
        // paths are checked on a resumed screen.
        detail.pause().stop().restart().resume();

        JSONObject order = backend.find("orders", "unique_id", "ord-1").put("driver_adjust_note", "Hujan");
        // The order broadcast makes the screen reload; refreshDriver below gives the same result
        // when called directly.
        detail.get().sendBroadcast(new Intent(Utility.BROADCAST_FILTER_ORDER));
        waitFor(() -> texts(shown).contains("Catatan: Hujan"));
        order.put("driver_adjust_note", "Banjir");
        detail.get().refreshDriver();
        waitFor(() -> texts(shown).contains("Catatan: Banjir"));
    }

    /** The adjustment is answered after the screen went to the background, or after it was left. */
    @Test
    public void anAdjustmentAnsweredAfterTheScreenStoppedOrClosed() throws Exception {
        // The first pass only stops the screen before the answer arrives; the second pass also
        // destroys it.
        for (int value : new int[]{1000, 2000}) {
            Dialog dialog = openDialog("ord-1");
            ((EditText) dialog.findViewById(R.id.dialog_adjust_type_value)).setText(String.valueOf(value));
            AtomicBoolean answered = answered("adjust_price");
            // Holding the backend's monitor across the click and the lifecycle calls stops any
            // backend handler that locks on it from replying until the screen is stopped, or
            // destroyed for 2000.
            synchronized (backend) {
                dialog.findViewById(R.id.dialog_adjust_submit).performClick();
                detail.pause().stop();
                if (value == 2000) detail.destroy();
            }
            // Waits on the flag from answered, so the checks below run after the reply.
            waitFor(answered::get);
            assertNull(detail.get().getSupportFragmentManager().findFragmentByTag("AdjustPriceDialog"));
            // The value is stored exactly as entered, because the spinner stays on its default
            // choice here.
            assertEquals(value, backend.find("orders", "unique_id", "ord-1").getInt("driver_adjust_price"));
        }
    }

    /**
     * Each call builds a fresh detail screen for the order id, waits for the adjust button, opens
     * the dialog and replaces detail.
     */
    private Dialog openDialog(String orderId) {
        Intent intent = new Intent().putExtra(Utility.EXTRA_SELECTED_ORDER_ID, orderId);
        detail = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
        View adjust = detail.get().findViewById(R.id.driver_order_detail_adjust_button);
        waitFor(() -> adjust.getVisibility() == View.VISIBLE);
        adjust.performClick();
        return dialog();
    }

    /**
     * getLatestDialog can be null or an older dialog at first, so this polls until the latest one
     * is showing.
     */
    private static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the top-level fragments for DriverInfoFragment, then its child fragments for the
     * page class; the page must already have a view, and no match fails the test.
     */
    private static RecyclerView list(AppViewActivity activity, Class<? extends Fragment> page) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DriverInfoFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (page.isInstance(child)) return child.getView().findViewById(R.id.driver_order_list);
                }
            }
        }
        throw new AssertionError("no page " + page);
    }

    /**
     * Measuring and laying out at 1080 by 4000 creates the visible rows, so child 0 exists to
     * click or read.
     */
    private static View row(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(0);
    }
}
