/*
 * A single test follows the app from its launcher entry to The Feed, building each screen with
 * Robolectric from the intent the screen before it started. It checks that the launch intent
 * resolves to SplashActivity, and that the splash starts RevoltSyncService with the feed sync
 * action. It then checks that the login screen opens at 3 s of looper time and not before, and
 * that tapping the guest entry leaves login open and starts MainActivity with TheFeedListFragment
 * in its placeholder.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.TheFeedListFragment;
import tv.revolt.android.service.RevoltSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 to J3: the launcher starts the splash, which syncs the feed and after 3 s opens the login
 * screen; "Enter as guest" opens The Feed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Test
    public void launcherSplashThenLoginThenTheFeedAsGuest() throws Exception {
        RevoltApplication app = TestServer.startApp();
        // Resolves the launcher intent from the manifest, so the test checks which activity the
        // system really starts.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // getNextStartedService takes the first service intent the application started, which must
        // be the feed sync.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(RevoltSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED, sync.getAction());

        // Idling 2900 ms and then another 100 ms pins the delay: nothing has started at 2.9 s, and
        // the login screen has started at 3.0 s. peek leaves the intent queued for the read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.textViewEnterAsGuest).performClick();
        assertFalse(login.isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder)
                instanceof TheFeedListFragment);
        // This class has no tearDown, so the main screen is taken to destroyed here to end its
        // work before the next test.
        main.pause().stop().destroy();
    }
}
