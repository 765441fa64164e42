/*
 * Follows the admin's chat with a driver from the accounts page to the conversation screen and on
 * to the backend. The test opens the page, filters it down to two driver rows, taps the first
 * row's chat button and checks the extras of the intent that tap starts. That intent builds the
 * conversation activity, whose list must show the two stored messages. Sending a new message must
 * append a row, empty the input and add a record to the backend's messages.
 */
package com.norlaren.attausiladmin.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.act.msg.MessageConversationActivity;
import com.norlaren.attausiladmin.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class MessageConversationActivityTest extends AppTest {

    @Test
    public void aDriverRowsChatShowsTheConversationAndSendsAMessage() throws Exception {
        AppViewActivity activity = launch();
        // Page 7 holds the account list, whose adapter may not be attached yet, so the test polls
        // for it.
        showPage(activity, 7);
        RecyclerView drivers = activity.findViewById(R.id.account_list);
        waitFor(() -> drivers != null && drivers.getAdapter() != null);
        ((Spinner) activity.findViewById(R.id.submenu_spinner)).setSelection(1, false);
        // layout is called inside the condition so that each poll measures and lays out the list,
        // which creates its child rows; it always returns true, leaving the row count to decide.
        waitFor(() -> layout(drivers) && drivers.getChildCount() == 2);

        drivers.getChildAt(0).findViewById(R.id.chat).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity from that intent below.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageConversationActivity.class.getName(), intent.getComponent().getClassName());
        // Expected extras are admin flag 1, sender type 1 and receiver type 0, with acc-d5 as both
        // view ids; the -1 defaults make a missing extra fail.
        assertEquals(Arrays.asList(1, 1, "acc-d5", 0, "acc-d5"), Arrays.asList(
                intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, -1),
                intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, -1),
                intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID),
                intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1),
                intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID)));

        MessageConversationActivity chat = Robolectric.buildActivity(MessageConversationActivity.class, intent).setup().get();
        ListView list = chat.findViewById(R.id.msg_list);
        waitFor(() -> list.getChildCount() == 2);
        // Each row reads sender label, text and timestamp, and the expected time goes through the
        // same getDateInTimezoneString conversion as the stored value.
        assertEquals(Arrays.asList("Pengguna", "Selamat pagi, saya sudah di lokasi.",
                Utility.getDateInTimezoneString("2026-12-05 07:30:00")), texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Admin", "Baik, terima kasih.",
                Utility.getDateInTimezoneString("2026-12-05 07:31:00")), texts(list.getChildAt(1)));

        EditText text = chat.findViewById(R.id.msg_text);
        text.setText("Mohon tunggu sebentar.");
        chat.findViewById(R.id.msg_send).performClick();

        // Sending appends the new row and clears the input; the three checks below cover both.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Admin", ((TextView) list.getChildAt(2).findViewById(R.id.msg_row_from)).getText().toString());
        assertEquals("Mohon tunggu sebentar.", ((TextView) list.getChildAt(2).findViewById(R.id.msg_row_text)).getText().toString());
        assertEquals("", text.getText().toString());
        // The backend now holds three messages; the last one goes from type 1, app-attausil-1, to
        // type 0, acc-d5, and is filed under account acc-d5.
        JSONArray messages = backend.db.getJSONArray("messages");
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals(Arrays.asList(3, 1, "app-attausil-1", 0, "acc-d5", "acc-d5", "Mohon tunggu sebentar."), Arrays.asList(
                messages.length(), sent.getInt("from_type"), sent.getString("from_view_uid"), sent.getInt("to_type"),
                sent.getString("to_view_uid"), sent.getString("account_view_uid"), sent.getString("message")));
    }

    /**
     * Exact specs of 1080 by 8000 pixels give the list room to create its rows before they are
     * read.
     */
    private static boolean layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return true;
    }
}
