/*
 * Tests the admin's partner list on the users page, reached through the UsersPageTest helpers,
 * against the test backend's accounts. Registered partners can be accepted from a confirmation
 * dialog, which sets status 2 and an accept date. The accepted filter calls the partner report
 * endpoint and shows the server's refusal message as a toast. A row opens the partner detail,
 * whose check item finishes with RESULT_OK, and delivering that result reloads the list from page
 * one. A failed page keeps the existing rows and leaves the reload button to retry, and the list
 * goes away with the users page and comes back with it.
 */
package com.norlaren.attausiladmin.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.attausiladmin.UsersPageTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.partner.PartnerDetailActivity;
import com.norlaren.attausiladmin.frg.admin.AdminInfoUsersPartnerFragment;
import com.norlaren.attausiladmin.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PartnerTest extends UsersPageTest {

    @Test
    public void acceptsARegisteredPartnerAfterConfirming() throws Exception {
        RecyclerView list = open(1);
        // The title carries the count of registered partners, here 2, matching the two rows.
        assertEquals("Mitra terdaftar (2)", title());
        assertEquals(2, list.getAdapter().getItemCount());

        // The status button asks for confirmation, naming the partner in the message.
        list.getChildAt(0).findViewById(R.id.status).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Terima Hana Bakery sebagai mitra?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The success toast marks the reply; the account then holds status 2 and an accept date
        // shaped like yyyy-MM-dd HH:mm:ss.
        waitFor(() -> "Mitra diterima.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject hana = backend.find("accounts", "view_uid", "acc-p1");
        assertEquals(2, hana.getInt("partner_status"));
        assertTrue(hana.getString("partner_date_accept").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The accepted row's cancel button is hidden once the row updates.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.cancel).getVisibility() == View.GONE);
    }

    @Test
    public void acceptedFilterSendsStatus2AndARefusalShowsItsMessage() throws Exception {
        open(1);
        // Filter index 1 shows accepted partners, fetched from the report endpoint.
        RecyclerView list = filter(1, "/api/admin/partner/report");
        assertEquals("Mitra diterima (1)", title());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Joko Mart", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Another admin cancelled Joko meanwhile: moving him back to registered is refused.
        backend.find("accounts", "view_uid", "acc-p3").put("partner_status", 0);
        list.getChildAt(0).findViewById(R.id.status).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal text is shown unchanged as the toast, and the stored status stays
        // 0.
        waitFor(() -> "Partner status can't change from 0 to 1.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.find("accounts", "view_uid", "acc-p3").getInt("partner_status"));
    }

    @Test
    public void theRowOpensTheDetailWhoseCheckItemReloadsTheListFromPageOne() throws Exception {
        // Marking two driver accounts as registered partners raises the count to four, so the
        // reload button has a second page to fetch.
        backend.find("accounts", "view_uid", "acc-d1").put("partner_status", 1);
        backend.find("accounts", "view_uid", "acc-d2").put("partner_status", 1);
        RecyclerView list = open(1);
        activity.findViewById(R.id.reload_button).performClick();
        // The reload adds the next page, making four rows; the fourth row is acc-p2.
        waitFor(() -> list.getChildCount() == 4);
        list.getChildAt(3).findViewById(R.id.partner_model_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PartnerDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("acc-p2", intent.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID));

        PartnerDetailActivity detail = Robolectric.buildActivity(PartnerDetailActivity.class, intent).setup().get();
        TextView name = detail.findViewById(R.id.partner_name);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Indra Catering", name.getText().toString());
        assertEquals("indra@mail.test", ((TextView) detail.findViewById(R.id.partner_email)).getText().toString());
        // The check menu item finishes the detail screen with RESULT_OK.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.check));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        backend.find("accounts", "view_uid", "acc-p1").put("name", "Hana Bakery Baru");
        // Delivering that result to the list screen reloads from page one, so three rows show with
        // the renamed partner at index 2, and the reload button stays visible for the remaining
        // page.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> list.getChildCount() == 3 && "Hana Bakery Baru".equals(((TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString()));
        assertEquals("Budi Santoso", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reload_button).getVisibility());
    }

    @Test
    public void aFailedPageKeepsTheRowsAndTheReloadButtonAsksForThatPageAgain() throws Exception {
        backend.find("accounts", "view_uid", "acc-d1").put("partner_status", 1);
        backend.find("accounts", "view_uid", "acc-d2").put("partner_status", 1);
        RecyclerView list = open(1);
        View users = activity.findViewById(R.id.container_user);
        View reload = users.findViewById(R.id.reload_button);
        // The token is saved so it can be restored for the retry.
        String bearer = backend.session().getString("bearer_token");
        backend.session().put("bearer_token", "-"); // page 2 answers 401 with a JSON message
        reload.performClick();
        // Reload reappears after the failure, and the title count, the three rows and the hidden
        // loaders show that the failed page changed nothing else.
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals("Mitra terdaftar (4)", title());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.GONE, users.findViewById(R.id.no_partner_report).getVisibility());
        assertEquals(View.GONE, users.findViewById(R.id.loading).getVisibility());
        backend.session().put("bearer_token", bearer);
        reload.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        Object accounts = backend.db.get("accounts");
        backend.db.put("accounts", 0); // the first page answers 500 with a plain text body
        ((Spinner) activity.findViewById(R.id.submenu_spinner)).setSelection(1, false);
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, users.findViewById(R.id.loading_first).getVisibility());
        backend.db.put("accounts", accounts);
        // With the accounts restored, reload asks for the accepted first page again and shows its
        // one row.
        reload.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Mitra diterima (1)", title());
    }

    @Test
    public void theListLeavesWithTheUsersPageAndComesBackWithIt() {
        open(1);
        // Leaving for page 9 removes the partner list fragment, and page 7 brings it back with its
        // two rows.
        showPage(activity, 9);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof AdminInfoUsersPartnerFragment);
        }
        showPage(activity, 7);
        assertEquals(2, rows().getAdapter().getItemCount());
    }
}
