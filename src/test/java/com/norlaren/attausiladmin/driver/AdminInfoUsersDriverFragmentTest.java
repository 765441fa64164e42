/*
 * Tests the driver list on the Users page (pager position 7). The cases are: accepting a
 * registered driver after the confirm dialog, searching and paging, a move the backend refuses, a
 * role without the driver flag, the detail screen a model row opens and the reload on its result,
 * the adapter's binding of a recycled row, and recovery from failed loads. The helpers at the end
 * measure and lay out the RecyclerView by hand before reading its rows, and they find rows by
 * their name text.
 */
package com.norlaren.attausiladmin.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.driver.DriverDetailActivity;
import com.norlaren.attausiladmin.adpt.admin.AdminDriverDetailAdapter;
import com.norlaren.attausiladmin.hlp.PrefManager;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.model.Account;
import com.norlaren.attausiladmin.model.CourrierIcon;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

public class AdminInfoUsersDriverFragmentTest extends AppTest {

    @Test
    public void acceptsARegisteredDriverAfterAsking() throws Exception {
        AppViewActivity activity = openDrivers();
        // The driver menu is the first entry, and the title counts the four registered drivers.
        assertEquals("Pengemudi", ((Spinner) activity.findViewById(R.id.menu_spinner)).getItemAtPosition(0));
        assertEquals("Pengemudi terdaftar (4)", text(activity, R.id.admin_name));
        View budi = row(activity, "Budi Santoso");
        assertEquals("Jenis kendaraan: Mobil Attausil", text(budi, R.id.driver_types));

        // Tapping the status button only opens the confirm dialog; the request is sent from its
        // positive button.
        budi.findViewById(R.id.status).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Acceptance hides the row's cancel button and shows its edit button; the record gets
        // driver_status 2 and an accept date.
        waitFor(() -> row(activity, "Budi Santoso").findViewById(R.id.cancel).getVisibility() == View.GONE);
        JSONObject record = backend.find("accounts", "view_uid", "acc-d1");
        assertEquals(2, record.getInt("driver_status"));
        assertTrue(record.has("driver_date_accept"));
        assertEquals(View.VISIBLE, row(activity, "Budi Santoso").findViewById(R.id.driver_edit).getVisibility());
    }

    @Test
    public void searchesPagesAndClearsTheSearchBackToPageOne() {
        AppViewActivity activity = openDrivers();
        View reload = activity.findViewById(R.id.reload_button);
        // Page one holds three of the four drivers, so the reload button stays visible for the
        // fourth.
        assertEquals(Arrays.asList("Budi Santoso", "Citra Lestari", "Dedi Kurnia"), names(activity));
        assertEquals(View.VISIBLE, reload.getVisibility());

        SearchView search = activity.findViewById(R.id.seacrh_users);
        // A query matching one row leaves no further page, so the reload button hides.
        search.setQuery("citra", true);
        waitFor(() -> names(activity).equals(Arrays.asList("Citra Lestari")));
        assertEquals(View.GONE, reload.getVisibility());

        // A query matching all four rows pages as the unfiltered list does: three rows, then the
        // reload adds the fourth and hides the button.
        search.setQuery("mail.test", true);
        waitFor(() -> names(activity).size() == 3 && reload.getVisibility() == View.VISIBLE);
        reload.performClick();
        waitFor(() -> names(activity).size() == 4);
        assertEquals("Eka Putri", names(activity).get(3));
        assertEquals(View.GONE, reload.getVisibility());

        // Clearing the query without submitting it returns to page one of the unfiltered list:
        // three rows with the reload button visible.
        search.setQuery("", false);
        waitFor(() -> names(activity).size() == 3);
        assertEquals(View.VISIBLE, reload.getVisibility());
    }

    @Test
    public void aRefusedMoveShowsTheServersMessage() throws Exception {
        AppViewActivity activity = openDrivers();
        // Changing the record to status 0 behind the app's back makes the move the row still
        // offers invalid. The backend refuses it, its message arrives as a toast, and the row
        // keeps its cancel button.
        backend.find("accounts", "view_uid", "acc-d2").put("driver_status", 0);

        row(activity, "Citra Lestari").findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "Status pengemudi tidak dapat diubah.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, row(activity, "Citra Lestari").findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void anAdminLevelWithoutTheDriverFlagHasNoDriverMenu() throws Exception {
        // With the role's driver flag at "0", the menu holds only its other two entries.
        backend.db.getJSONObject("admin_role").put("admin_role_manager_driver", "0");
        AppViewActivity activity = launch();
        showPage(activity, 7);

        Spinner menu = activity.findViewById(R.id.menu_spinner);
        List<Object> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) entries.add(menu.getItemAtPosition(i));
        assertEquals(Arrays.asList("Mitra", "Saldo"), entries);
    }

    @Test
    public void theModelRowOfAnAcceptedDriverOpensItsDetailWhoseCheckReloadsTheListFromPageOne() throws Exception {
        AppViewActivity activity = openDrivers();
        // Putting two more drivers at status 2 gives the accepted submenu (position 1) four rows:
        // three on page one and one after the reload.
        backend.find("accounts", "view_uid", "acc-d1").put("driver_status", 2);
        backend.find("accounts", "view_uid", "acc-d2").put("driver_status", 2);
        List<String> firstPage = Arrays.asList("Budi Santoso", "Citra Lestari", "Fajar Nugroho");
        ((Spinner) activity.findViewById(R.id.submenu_spinner)).setSelection(1, false);
        waitFor(() -> names(activity).equals(firstPage));
        activity.findViewById(R.id.reload_button).performClick();
        waitFor(() -> names(activity).size() == 4);

        // The model row of an accepted driver starts DriverDetailActivity for a result, carrying
        // that account's view id.
        row(activity, "Fajar Nugroho").findViewById(R.id.driver_model_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DriverDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("acc-d5", intent.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));

        DriverDetailActivity detail = Robolectric.buildActivity(DriverDetailActivity.class, intent).setup().get();
        waitFor(() -> "Fajar Nugroho".equals(text(detail, R.id.account_name)));
        assertEquals("B 7777 FN", text(detail, R.id.driver_license_plate));
        assertEquals("Xenia", text(detail, R.id.driver_model));
        // The type label joins each of the driver's vehicle types with commas.
        assertEquals("Jenis kendaraan: Mobil Attausil, Bus", text(detail, R.id.type_label));

        // The check menu item finishes the detail screen with RESULT_OK.
        shadowOf(detail).clickMenuItem(R.id.check);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // The model is changed in the backend before the result is delivered, which shows that the
        // list is fetched again. It returns to the three rows of page one, shows the new model,
        // and makes the reload button visible again.
        backend.find("accounts", "view_uid", "acc-d1").put("driver_model", "Scoopy");
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> names(activity).equals(firstPage) && "Scoopy".equals(text(rows(activity).get(0), R.id.model)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reload_button).getVisibility());
    }

    @Test
    public void aRecycledRowShowsItsOwnStatusButtonDatesAndTypesAndOpensTheDetailOnlyAtStatus2() throws Exception {
        AppViewActivity activity = launch();
        ArrayList<Account> accounts = new ArrayList<>();
        // The first account has no driver status and a type the icon list doesn't name; the other
        // two are seeded records, and only the second of them is at status 2.
        accounts.add(new Account(new JSONObject().put("name", "Tanpa status").put("driver_types", "42"), 12));
        accounts.add(new Account(backend.find("accounts", "view_uid", "acc-d5"), 12));
        accounts.add(new Account(backend.find("accounts", "view_uid", "acc-d1"), 12));
        AdminDriverDetailAdapter adapter = new AdminDriverDetailAdapter(activity, accounts, new PrefManager(activity),
                null, null, new ArrayList<>(Collections.nCopies(9, (CourrierIcon) null)));
        AdminDriverDetailAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        // Binding the three accounts into one holder in turn checks that each bind resets what the
        // previous one set. The statusless row hides the status button and creation date, the
        // status-2 row shows them and the accept date, and rebinding the first hides the types
        // text again.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.statusButton.getVisibility());
        assertEquals(View.GONE, holder.creationDateText.getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.statusButton.getVisibility());
        assertEquals(View.VISIBLE, holder.creationDateText.getVisibility());
        assertEquals(View.VISIBLE, holder.driverDateAcceptText.getVisibility());
        adapter.onBindViewHolder(holder, 2);
        // performClick returns false when a view has no click listener, so a row that is not at
        // status 2 cannot open the detail.
        assertFalse(holder.driverModelLayout.performClick());
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.driverTypesText.getVisibility());
    }

    @Test
    public void failedIconsStillLoadTheListAndAFailedListLoadsAgainFromTheReloadButton() throws Exception {
        Object accounts = backend.db.get("accounts");
        // Replacing the icon and account data with a number makes both requests fail; the list
        // failure is shown through the reload button.
        backend.db.put("courrier_icons", 0).put("accounts", 0); // both answer 500 with a plain text body
        AppViewActivity activity = launch();
        showPage(activity, 7);
        View reload = activity.findViewById(R.id.container_user).findViewById(R.id.reload_button);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);

        // The accounts are restored while the icons still fail, so the reload must fill page one
        // without them.
        backend.db.put("accounts", accounts);
        reload.performClick();
        waitFor(() -> names(activity).equals(Arrays.asList("Budi Santoso", "Citra Lestari", "Dedi Kurnia")));
        assertEquals("Pengemudi terdaftar (4)", text(activity, R.id.admin_name));
    }

    private static AppViewActivity openDrivers() {
        AppViewActivity activity = launch();
        showPage(activity, 7);
        // Waits for at least one row, so each caller starts from a filled first page.
        waitFor(() -> names(activity).size() > 0);
        return activity;
    }

    /** The list's rows, laid out. */
    private static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.account_list);
        List<View> rows = new ArrayList<>();
        // Returning an empty list before the list or its adapter exists lets waitFor conditions
        // poll this from the start.
        if (list == null || list.getAdapter() == null) return rows;
        // Measuring exactly 1080 by 8000 and laying out makes the RecyclerView create child views
        // for the rows that fit, without waiting for a real frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) names.add(text(row, R.id.name));
        return names;
    }

    private static View row(Activity activity, String name) {
        for (View row : rows(activity)) if (name.equals(text(row, R.id.name))) return row;
        // A missing name fails the test at once instead of returning null to the caller.
        throw new AssertionError("no row " + name);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
