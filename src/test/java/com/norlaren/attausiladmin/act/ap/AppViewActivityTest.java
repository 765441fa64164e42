/*
 * Checks that the launcher builds one tab and one pager page per served component, followed by the
 * three fixed admin pages, and stores the settings' layout flag. It also checks that a session the
 * backend refuses ends with the server's message in the error view.
 */
package com.norlaren.attausiladmin.act.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.AppTest;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.hlp.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppViewActivityTest extends AppTest {

    @Test
    public void opensAPagePerComponentThenUsersTransactionsAndDriver() throws Exception {
        // Setting the flag in the seeded settings before launch lets the last assertion show that
        // the value the app read was stored in its preferences; the reset in startBackend undoes
        // it for the next test.
        backend.db.getJSONObject("settings").put("layout_platinum_flag", 1);
        AppViewActivity activity = launch();

        TabLayout tabs = activity.findViewById(R.id.app_view_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList("Tentang Kami", "Berita", "Galeri", "Saldo Saya", "Situs", "Aksi Cepat",
                "Lokasi Kantor", "Pengguna", "Transaksi", "Driver"), titles);
        assertEquals(10, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.app_view_pager)).getAdapter().getCount());
        assertTrue(new PrefManager(activity).getLayoutPlatinumFlag());
    }

    @Test
    public void aRefusedSessionShowsTheServersMessage() throws Exception {
        // Overwriting the login that startBackend stored makes the app's first request carry
        // credentials the backend rejects.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("wrong", "wrong", "id");
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        TextView error = activity.findViewById(R.id.app_view_error);

        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Unauthenticated.", error.getText().toString());
    }
}
