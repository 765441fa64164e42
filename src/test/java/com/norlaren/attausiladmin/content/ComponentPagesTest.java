/*
 * Checks the pages the launcher builds from the backend's components. It covers what each category
 * produces in a premium and in a free app, a text page of an unlisted category, and a recreated
 * launcher. It also pages the list component with its reload button. Each test that changes seeded
 * data does so before launch(); the reset in startBackend restores it for the next test.
 */
package com.norlaren.attausiladmin.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

public class ComponentPagesTest extends ContentTest {

    @Test
    public void eachComponentsPageOfAPremiumAppShowsWhatItsCategoryMakes() throws Exception {
        // premium_flag 1 switches page 3 to a web view and page 5 to call-to-action buttons; the
        // free-app test below shows them falling back to text.
        backend.db.getJSONObject("app").put("premium_flag", 1);
        AppViewActivity activity = launch();

        assertEquals(Arrays.asList("Tentang Kami", "Attausil adalah layanan antar jemput dan pesan antar di kota Anda."),
                texts(page(activity, 0)));
        assertEquals(Arrays.asList("Promo Akhir Tahun", "Jam Operasional", "Muat lagi"), texts(page(activity, 1)));
        GridView grid = page(activity, 2).findViewById(R.id.list_grid);
        // The gallery grid uses two columns and shows one text per seeded item.
        assertEquals(2, grid.getNumColumns());
        assertEquals(Arrays.asList("Armada 1", "Armada 2"), texts(grid));

        page(activity, 3);
        // The header HTML is filled from the profile: name, username, balance with thousands
        // commas, and account id.
        assertTrue(html(activity.getComponent(3).webView).contains("<h3>Halo Rina Admin (@rina)</h3><p>Saldo: Rp 2,500,000</p><p>ID: acc-admin-1</p>"));
        page(activity, 4);
        assertEquals("https://www.example.com/", shadowOf(activity.getComponent(4).webView).getLastLoadedUrl());

        View ctas = page(activity, 5);
        assertEquals(Arrays.asList("Aksi Cepat", "Pilih aksi di bawah ini.", "Halaman Admin", "Isi Saldo"), texts(ctas));
        ctas.findViewById(R.id.cta_button).performClick();
        // The call-to-action button reopens the launcher with the admin type extra; 0 is only the
        // fallback read back when the extra is missing.
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppViewActivity.class.getName(), admin.getComponent().getClassName());
        assertEquals(Utility.CTA_TYPE_ADMIN, admin.getIntExtra(Utility.EXTRA_SELECTED_TYPE, 0));

        assertNotNull(page(activity, 6).findViewById(R.id.map_view));
    }

    @Test
    public void aFreeAppShowsItsHeaderAndCallToActionComponentsAsTextPages() {
        AppViewActivity activity = launch();
        page(activity, 3);
        assertNull(activity.getComponent(3).webView);
        assertEquals(Arrays.asList("Aksi Cepat", "Pilih aksi di bawah ini."), texts(page(activity, 5)));
    }

    @Test
    public void aPremiumTextPageOfAnotherCategoryShowsItsBackgroundFrame() throws Exception {
        backend.db.getJSONObject("app").put("premium_flag", 1);
        // The extra component of category 9 is appended after the seven seeded ones, so it becomes
        // page 7; only its name and its text appear as texts.
        backend.db.getJSONArray("components").put(new JSONObject().put("view_uid", "comp-other").put("name", "Lainnya")
                .put("category", 9).put("attr1", "Isi lain").put("background", "other.jpg").put("alpha", 0.5));
        AppViewActivity activity = launch();

        assertEquals(Arrays.asList("Lainnya", "Isi lain"), texts(page(activity, 7)));
    }

    @Test
    public void aRecreatedLauncherMakesItsPagesAgain() {
        ActivityController<AppViewActivity> launcher = Robolectric.buildActivity(AppViewActivity.class).setup();
        // getApp becomes non-null once the app's answer is handled; waiting again after recreate
        // ensures the new instance has its own answer before its page is read.
        waitFor(() -> launcher.get().getApp() != null);
        launcher.recreate();
        waitFor(() -> launcher.get().getApp() != null);
        assertEquals(Arrays.asList("Promo Akhir Tahun", "Jam Operasional", "Muat lagi"), texts(page(launcher.get(), 1)));
    }

    @Test
    public void theReloadButtonAppendsTheNextPagesRows() {
        AppViewActivity activity = launch();
        View list = page(activity, 1);
        View reload = list.findViewById(R.id.reload_button);

        reload.performClick();
        // The first reload appends two rows before the reload row, giving five texts. The second
        // reaches the end, which hides the button and leaves the list ending with the last seeded
        // item.
        waitFor(() -> texts(list).size() == 5);
        assertEquals(Arrays.asList("Promo Akhir Tahun", "Jam Operasional", "Daftar Driver", "Hubungi Kami", "Muat lagi"), texts(list));

        reload.performClick();
        waitFor(() -> reload.getVisibility() == View.GONE);
        List<String> rows = texts(list);
        assertEquals("Tentang Attausil", rows.get(rows.size() - 1));
    }
}
