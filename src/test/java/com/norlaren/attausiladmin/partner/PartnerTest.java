package com.norlaren.attausiladmin.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norlaren.attausiladmin.UsersPageTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.partner.PartnerDetailActivity;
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
        assertEquals("Mitra terdaftar (2)", title());
        assertEquals(2, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.status).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Terima Hana Bakery sebagai mitra?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "Mitra diterima.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject hana = backend.find("accounts", "view_uid", "acc-p1");
        assertEquals(2, hana.getInt("partner_status"));
        assertTrue(hana.getString("partner_date_accept").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        waitFor(() -> list.getChildAt(0).findViewById(R.id.cancel).getVisibility() == View.GONE);
    }

    @Test
    public void acceptedFilterSendsStatus2AndARefusalShowsItsMessage() throws Exception {
        open(1);
        RecyclerView list = filter(1, "/api/admin/partner/report");
        assertEquals("Mitra diterima (1)", title());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Joko Mart", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // Another admin cancelled Joko meanwhile: moving him back to registered is refused.
        backend.find("accounts", "view_uid", "acc-p3").put("partner_status", 0);
        list.getChildAt(0).findViewById(R.id.status).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Partner status can't change from 0 to 1.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, backend.find("accounts", "view_uid", "acc-p3").getInt("partner_status"));
    }

    @Test
    public void theRowOpensTheDetailWhoseCheckItemReloadsTheListFromPageOne() throws Exception {
        backend.find("accounts", "view_uid", "acc-d1").put("partner_status", 1);
        backend.find("accounts", "view_uid", "acc-d2").put("partner_status", 1);
        RecyclerView list = open(1);
        activity.findViewById(R.id.reload_button).performClick();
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
        assertTrue(shadowOf(detail).clickMenuItem(R.id.check));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        backend.find("accounts", "view_uid", "acc-p1").put("name", "Hana Bakery Baru");
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor(() -> list.getChildCount() == 3 && "Hana Bakery Baru".equals(((TextView) list.getChildAt(2).findViewById(R.id.name)).getText().toString()));
        assertEquals("Budi Santoso", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reload_button).getVisibility());
    }
}
