/*
 * A single test drives the real screens in turn. start builds each activity with Robolectric and
 * runs the services it started. screen draws the window into a bitmap until nothing is dirty,
 * prints the visible texts and saves a PNG. Each activity after the first comes from the intent
 * the one before it started, so the steps follow the app's own navigation.
 */
package tv.revolt.android;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would, against the stand-in server at -Drevolt.api: the launcher
 * activity, the splash timer, "enter as guest", then The Feed. Prints each screen's texts and
 * writes a PNG of it to the build dir's screens/. Run: {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private RevoltApplication mApp;

    @Test
    public void start() throws Exception {
        mApp = (RevoltApplication) RuntimeEnvironment.getApplication();
        // Set before the launcher starts. The default applies when the revolt.api property is not
        // given.
        RevoltApplication.API_URL = System.getProperty("revolt.api", "http://127.0.0.1:8144");
        mApp.setRevoltClient(null);

        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity splash = screen(start(launch));
        // Advances the paused main looper by three seconds of virtual time, so the splash's
        // delayed start of the next screen runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // If the splash started nothing within those seconds, this fails with a
        // NullPointerException inside start.
        Activity login = screen(start(shadowOf(splash).getNextStartedActivity()));
        login.findViewById(R.id.textViewEnterAsGuest).performClick();
        final Activity main = start(shadowOf(login).getNextStartedActivity());
        // Polls until the list is shown with more than two rows. Any services started in the
        // meantime run, so their results can reach the list.
        TestServer.idleUntil(() -> {
            runServices();
            ListView list = (ListView) main.findViewById(R.id.listView);
            return list != null && list.isShown() && list.getAdapter().getCount() > 2;
        });
        // The drawer opens over The Feed on a first start; Back closes it, as a person would.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen(main);
    }

    private Activity start(Intent intent) throws Exception {
        // Resolves the class named by the intent's component, so an intent with no explicit
        // component fails here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        runServices();
        return activity;
    }

    /**
     * Runs each service the app started as the system would, on this thread.
     */
    private void runServices() throws Exception {
        Intent intent;
        // Loops until no started service is left, so services started by one already handled also
        // run.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
            // onHandleIntent is protected, so it is reached by reflection with setAccessible.
            // getDeclaredMethod finds it only when the service class itself declares it.
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity screen(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view. Bitmap.createBitmap throws if the window has a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Frames as a device draws them, while a view asks for one more (drawer settling, fades).
        for (int i = 0; i < 60 && (i == 0 || decor.isDirty()); i++) {
            // Always draws once, then up to 59 more times while the decor stays dirty, with 16 ms
            // of looper time between frames.
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        texts(decor);
        // screens/ goes next to the test classes root, in its parent directory. mkdirs does
        // nothing when it already exists.
        File dir = new File(new File(AppStart.class.getResource("/").toURI()).getParentFile(), "screens");
        dir.mkdirs();
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   -> " + png);
        return activity;
    }

    private static void texts(View v) {
        // Skips hidden or fully clipped views together with their whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        // Walks the tree depth-first in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
