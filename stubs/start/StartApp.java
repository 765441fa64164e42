/*
 * THE START, not a test: runs the program as a person would meet it. It starts the backend
 * stand-in and the socket relay stand-in, signs in through the sign-in stand-in, opens the
 * launcher AppViewActivity under Robolectric (the Android host here), prints what each page shows
 * and saves a screenshot of the first one to target/start-screen.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norlaren.attausiladmin.R;
import com.norlaren.attausiladmin.act.ap.AppViewActivity;
import com.norlaren.attausiladmin.hlp.Utility;
import com.norlaren.attausiladmin.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import relay.Relay;
import signin.SignIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend(Uri.parse(Utility.URL_BASE).getPort());
        backend.start();
        Relay relay = new Relay(Uri.parse(Utility.URL_SOCKET).getPort(), 10);
        relay.start();
        try {
            SignIn.signIn(RuntimeEnvironment.getApplication(), backend.session());
            // the host binds LocationService for the screens based on LocationAct, as Android would
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class),
                    new LocationService().new LocalBinder());
            AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.app_view_pager);
            TabLayout tabs = activity.findViewById(R.id.app_view_tab);
            settle(() -> pager.getAdapter() != null);

            View screen = activity.getWindow().getDecorView();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                pager.setCurrentItem(i, false);
                settle(() -> false);
                View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
                System.out.println("== page " + (i + 1) + ": " + tabs.getTabAt(i).getText());
                for (String text : texts(page)) {
                    System.out.println("   " + text);
                }
                if (i == 0) save(screen, "target/start-screen.png");
            }
        } finally {
            relay.stop();
            backend.stop();
        }
    }

    private interface Condition {
        boolean holds();
    }

    /** Runs the main looper for up to 2 s, or until the condition holds. */
    private static void settle(Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && !condition.holds(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View view, String path) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + path);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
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
