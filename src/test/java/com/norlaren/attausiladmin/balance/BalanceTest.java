/*
 * Drives the balance list of the Users page (menu entry 2) through the base class's open and
 * filter, then works the adjust dialog that a row's amount opens. The cases are a top-up, rejected
 * values, a server refusal, a dialog closed before its answer, a call with no dialer, a search
 * racing a page load, and the status submenu. Most tests check both what the app shows and the
 * records the backend stored.
 */
package com.norlaren.attausiladmin.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.attausiladmin.UsersPageTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.widget.dialog.BalanceAdjustDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class BalanceTest extends UsersPageTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row's amount; returns the view of the dialog that opens. */
    private View dialog(RecyclerView list, int row) {
        // Idling the looper commits the fragment transaction this click started; without it the
        // fragment found by the "balance_adjust" tag would have no view yet.
        list.getChildAt(row).findViewById(R.id.amount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((BalanceAdjustDialog) activity.getSupportFragmentManager().findFragmentByTag("balance_adjust")).getView();
    }

    /**
     * Spinner position 0 adds and position 1 subtracts: adding 2500 to the seeded 50000 gives
     * 52500, and subtracting 50001 is refused as going below zero.
     */
    private static void submit(View dialog, int type, String value, String note) {
        ((Spinner) dialog.findViewById(R.id.dialog_adjust_type)).setSelection(type, false);
        ((EditText) dialog.findViewById(R.id.dialog_adjust_type_value)).setText(value);
        ((EditText) dialog.findViewById(R.id.dialog_note)).setText(note);
        dialog.findViewById(R.id.dialog_adjust_submit).performClick();
    }

    @Test
    public void addsToABalanceThroughTheDialog() throws Exception {
        RecyclerView list = open(2);
        assertEquals("Pengguna aktif (10)", title());
        assertEquals("Rp 50,000", text(list.getChildAt(0), R.id.amount));

        View dialog = dialog(list, 0);
        synchronized (backend) { // answered while the app is in the background
            submit(dialog, 0, "2500", "Bonus");
            // Pausing and stopping while the lock is held ensures the lifecycle change happens
            // before the backend can answer. The test then waits for the dialog to go before
            // restarting.
            launcher.pause().stop();
        }
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("balance_adjust") == null);
        launcher.restart().resume();
        // The seeded 50000 plus the 2500 added gives 52500, both in the account record and in the
        // newest balance change row.
        assertEquals(52500, backend.find("accounts", "view_uid", "acc-d1").getLong("balance"));
        JSONArray changes = backend.db.getJSONArray("balance_changes");
        JSONObject change = changes.getJSONObject(changes.length() - 1);
        assertEquals("acc-d1 0 2500 52500 Bonus Rp", change.getString("account_view_uid") + " " + change.getInt("type") + " "
                + change.getLong("value") + " " + change.getLong("balance") + " " + change.getString("note") + " " + change.getString("currency"));
        // The amount is shown with a thousands comma after the currency prefix, so the row reads
        // the new balance once the list refreshes after resume.
        waitFor(() -> "Rp 52,500".equals(text(list.getChildAt(0), R.id.amount)));
    }

    @Test
    public void emptyZeroOrNonNumericValuesSendNothingAndAnOverdraftIsRefused() throws Exception {
        View dialog = dialog(open(2), 0);
        // An empty, a zero and a non-numeric value each raise the same toast, and none of them
        // sends a request, as the single adjust entry in the log shows below.
        for (String value : new String[]{"", "0", "1x"}) {
            submit(dialog, 0, value, "x");
            assertEquals("Masukkan jumlah saldo yang benar.", ShadowToast.getTextOfLatestToast());
        }

        // 50001 is one more than the seeded 50000, so subtracting it would go below zero and the
        // backend refuses with its own message.
        submit(dialog, 1, "50001", "Koreksi");
        waitFor(() -> "Balance can't go below zero.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (backend) {
            assertEquals(1, Collections.frequency(backend.log, "/api/admin/balance/adjust"));
        }

        // closed before the refusal comes: nothing more is shown
        AtomicBoolean answered = answered("balance_adjust");
        // Submitting and dismissing while the lock is held makes the dismissal come before the
        // refusal. answered() then flags the moment Volley has finished that request.
        synchronized (backend) {
            submit(dialog, 1, "50002", "Koreksi");
            ((BalanceAdjustDialog) activity.getSupportFragmentManager().findFragmentByTag("balance_adjust")).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(answered::get);
        // The four toasts are the three rejected values and the first refusal; the second refusal
        // adds none because its dialog was already gone.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(50000, backend.find("accounts", "view_uid", "acc-d1").getLong("balance"));
    }

    @Test
    public void theCallButtonOnADeviceWithoutADialerSaysSo() {
        RecyclerView list = open(2);
        // With checkActivities on, starting an intent that no activity resolves throws, as it
        // would on a device without a dialer, so the app must show its toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.getChildAt(0).findViewById(R.id.call).performClick();
        assertEquals("Belum ada aplikasi untuk menelepon.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSearchWhileAPageIsLoadingShowsOnlyTheSearchedRows() throws Exception {
        RecyclerView list = open(2);
        synchronized (backend) { // the next page is answered after the search is sent
            activity.findViewById(R.id.reload_button).performClick();
            // The sleep lets the reload's request reach the held backend before the search is
            // sent, so the late page answer must not overwrite the searched rows.
            Thread.sleep(300);
            ((SearchView) activity.findViewById(R.id.seacrh_users)).setQuery("putri", true);
        }
        waitFor(() -> "Pengguna aktif (1)".equals(title()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Eka Putri", text(list.getChildAt(0), R.id.name));
    }

    @Test
    public void theSubmenuPicksTheBalanceStatus() {
        open(2);
        // Each filter clears the backend log and waits for the report request, so the rows read
        // afterwards come from the new answer. Position 1 shows a single row.
        RecyclerView list = filter(1, "/api/admin/balance/report");
        assertEquals("Pengguna diblokir (1)", title());
        assertEquals("Lukman Hakim", text(list.getChildAt(0), R.id.name));

        list = filter(3, "/api/admin/balance/report");
        assertEquals("Pengguna bersaldo (7)", title());
        // At submenu position 3, every row must show a nonzero amount.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(text(list.getChildAt(i), R.id.amount).equals("Rp 0"));
        }
    }
}
