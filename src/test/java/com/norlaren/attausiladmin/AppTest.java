package com.norlaren.attausiladmin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.hlp.AppController;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.service.LocationService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.Backend;
import signin.SignIn;

/**
 * Base of the app's tests: the backend stand-in (seed data anew for each test), a signed-in
 * session, and waiting for Volley's answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    protected static Backend backend;

    /** The running backend's stop, JVM-wide: a test with its own @Config runs in another sandbox (its own classes). */
    private static final String RUNNING = "attausil.backend.running";
    private static Runnable stop;

    @Before
    public void startBackend() throws Exception {
        Object running = System.getProperties().get(RUNNING);
        // A new backend starts when this sandbox has none, or when the JVM-wide one is not the one
        // this sandbox started. The other sandbox's backend is stopped first so the port is free
        // again.
        if (backend == null || running != stop) {
            if (running != null) ((Runnable) running).run();
            // The backend listens on the port of the app's base URL, so the app's requests reach
            // it unchanged.
            backend = new Backend(Uri.parse(Utility.URL_BASE).getPort());
            backend.start();
            stop = backend::stop;
            // The stop is stored as a system property because statics belong to one sandbox, while
            // properties are shared by the whole JVM.
            System.getProperties().put(RUNNING, stop);
        }
        // Seed data is restored before every test, so one test's writes never reach the next.
        backend.reset();
        SignIn.signIn(RuntimeEnvironment.getApplication(), backend.session());
        // the host binds LocationService for LocationAct, as Android would
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class),
                new LocationService().new LocalBinder());
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is checked only after the condition, so a condition that already holds
        // never fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Volley posts its answers to the main looper, and idling the looper runs those
            // deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                // The pause lets the backend's threads answer between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Turns true once the app has handled the answer to its next request of this tag. */
    protected static AtomicBoolean answered(String tag) {
        AtomicBoolean answered = new AtomicBoolean();
        // The listener is never removed, so later requests with the same tag only set the flag to
        // true again.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> {
            if (tag.equals(r.getTag())) answered.set(true);
        });
        return answered;
    }

    /** The controller of the launcher that launch() opened last. */
    protected static ActivityController<AppViewActivity> launcher;

    /** Opens the launcher and waits until its pages are there. */
    protected static AppViewActivity launch() {
        launcher = Robolectric.buildActivity(AppViewActivity.class).setup();
        AppViewActivity activity = launcher.get();
        ViewPager pager = activity.findViewById(R.id.app_view_pager);
        waitFor(() -> pager.getAdapter() != null);
        return activity;
    }

    /** Shows the page at this position and waits until it is laid out. */
    protected static void showPage(AppViewActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.app_view_pager);
        synchronized (backend) { // holds the answers until the page and its spinners have settled
            // Passing false switches pages without the smooth scroll, so the page is current at
            // once.
            pager.setCurrentItem(position, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every shown text under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped along with its children, so only texts a user
        // could see are listed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
