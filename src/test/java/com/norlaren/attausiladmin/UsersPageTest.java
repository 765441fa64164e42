package com.norlaren.attausiladmin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.attausiladmin.act.ap.AppViewActivity;

/**
 * Base of the tests of a Users page list: opens its menu entry and waits for its rows.
 */
public abstract class UsersPageTest extends AppTest {

    protected AppViewActivity activity;

    /** Users page, menu entry at this position (its first submenu entry); waits for the rows. */
    protected RecyclerView open(int menu) {
        activity = launch();
        // Position 7 is the Users page, the eighth tab ("Pengguna").
        showPage(activity, 7);
        synchronized (backend) { // holds the answer until the new submenu has settled
            ((Spinner) activity.findViewById(R.id.menu_spinner)).setSelection(menu, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows();
    }

    /** Picks the submenu entry at this position; waits for the answer of this report and the rows. */
    protected RecyclerView filter(int state, String report) {
        // The log is cleared first so the wait matches only the report sent for this pick, not an
        // earlier one.
        backend.log.clear();
        ((Spinner) activity.findViewById(R.id.submenu_spinner)).setSelection(state, false);
        waitFor(() -> backend.log.contains(report));
        return rows();
    }

    protected RecyclerView rows() {
        View users = activity.findViewById(R.id.container_user);
        // Rows count as ready once the first-load indicator is gone and at least one row is laid
        // out. A list that stays empty ends in the 10 s timeout.
        waitFor(() -> users.findViewById(R.id.loading_first).getVisibility() == View.GONE
                && ((RecyclerView) users.findViewById(R.id.account_list)).getChildCount() > 0);
        return users.findViewById(R.id.account_list);
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.admin_name)).getText().toString();
    }
}
