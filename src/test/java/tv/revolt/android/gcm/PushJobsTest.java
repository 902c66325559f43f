/*
 * Drives the push path from start to finish. setUp starts the app through TestServer, wraps the
 * notification manager in its Robolectric shadow so posted notifications can be read back, and
 * makes AsyncTasks run inline on the calling thread. The registration test launches MainActivity
 * twice, first against an unreachable address and then against the server, and checks the id the
 * app keeps. The push tests feed messages in through push(), which broadcasts and then runs the
 * service the receiver started. They then use titled() to find each notification and inspect its
 * title and the intents inside its PendingIntent.
 */
package tv.revolt.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.activity.MainActivity;
import tv.revolt.android.activity.SingleArticleDetailActivity;
import tv.revolt.android.activity.VideoDetailActivity;
import tv.revolt.android.fragment.ArticleDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration at launch (J26) and received pushes (J27), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushJobsTest {
    private RevoltApplication mApp;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        // The shadow records every notification the app posts, so the tests can count and search
        // them without a status bar.
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // the registration task runs to its end before the launch returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Ends the screens, so that no load they have running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        TestServer.closeScreens();
    }

    @Test
    public void launchRegistersTheDeviceOnTheServerAndRetriesAfterAFailure() throws Exception {
        // Pointing at a closed address makes the registration request fail, so the first launch
        // must leave no id behind.
        TestServer.pointAt(mApp, TestServer.closedUrl());
        TestServer.open(MainActivity.class, null);
        // A failed registration leaves an empty string, not null, and the second launch below
        // still registers, so one failure does not stop later tries.
        assertEquals("", mApp.getRegistrationId());

        TestServer.pointAt(mApp, TestServer.url());
        TestServer.open(MainActivity.class, null);
        String id = mApp.getRegistrationId();
        // A 36-character id together with a 200 for its device path shows that the server stored
        // the device, not only that the app kept some value.
        assertEquals(36, id.length());
        assertEquals(200, TestServer.status("/push/devices/" + id));
    }

    @Test
    public void pushWithAnArticleIdOpensTheArticleByItsType() throws Exception {
        // The pushed title is "Breaking", but the notification is found by the article's own
        // title. So for an id the server knows, the app shows the article's title instead of the
        // message text.
        push("1001", "Breaking");
        // The PendingIntent holds a stack of intents, MainActivity first and then the detail
        // screen, so leaving the article lands on the feed.
        Intent[] stack = shadowOf(titled("Summer Festival Line-Up Announced").contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(SingleArticleDetailActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("1001", stack[1].getStringExtra("feed_id"));
        // Opening the screen with the intent taken from the notification proves that the feed_id
        // extra is enough for it to put an ArticleDetailFragment in its placeholder.
        FragmentActivity article = TestServer.open(SingleArticleDetailActivity.class, stack[1]);
        assertTrue(article.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof ArticleDetailFragment);

        // a second article pushed before the first is tapped leaves the first one's screen in place
        push("1002", "Also");
        assertEquals("1002", shadowOf(titled("New Studio Opens Downtown").contentIntent).getSavedIntents()[1].getStringExtra("feed_id"));
        // If both notifications shared one PendingIntent, both would now read the same id; reading
        // 1001 here shows that the first one's extras survived the second push.
        assertEquals("1001", shadowOf(titled("Summer Festival Line-Up Announced").contentIntent).getSavedIntents()[1].getStringExtra("feed_id"));

        push("1010", "Watch");
        stack = shadowOf(titled("Live At The Loft: Night Set").contentIntent).getSavedIntents();
        // Item 1010 is routed to VideoDetailActivity, so the detail screen is chosen by the item's
        // type rather than always being the article screen.
        assertEquals(VideoDetailActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("1010", stack[1].getStringExtra("feed_id"));

        // a post without an image is announced too, and opens the feed
        push("1016", "Hello");
        // This notification carries a single intent, straight to MainActivity, with no detail
        // screen stacked on top.
        assertEquals(MainActivity.class.getName(), shadowOf(titled("Sound check done. See you tonight at the festival!").contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithoutAKnownArticleOpensTheFeedAndOptOutOrNoTextPostsNothing() throws Exception {
        // Neither a push with no id nor one with an id the server does not know (9999) is dropped;
        // each still posts a notification.
        push(null, "Hi");
        push("9999", "Hi again");
        assertEquals(2, mNotifications.getAllNotifications().size());
        for (Notification n : mNotifications.getAllNotifications()) {
            // Without an article to name, the title falls back to the app's name and tapping opens
            // the feed.
            assertEquals(mApp.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        }

        // A message with neither id nor title posts nothing. Once alerts are opted out, even a
        // known article posts nothing, so the count stays at the 2 from above.
        push(null, null);
        mApp.setAlertsOptOut(true);
        push("1001", "Breaking");
        assertEquals(2, mNotifications.getAllNotifications().size());
    }

    /**
     * Sends the message as GCM delivers it to the device, an ordered c2dm RECEIVE broadcast, and
     * runs the service the receiver hands it to.
     */
    private void push(String id, String title) throws Exception {
        // setPackage limits the broadcast to this app's own receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName())
                .putExtra("from", "sender");
        if (id != null) {
            message.putExtra("id", id);
        }
        if (title != null) {
            message.putExtra("title", title);
        }
        // The receiver only hands the message on to a service, so runStartedServices must follow
        // before any notification exists.
        mApp.sendOrderedBroadcast(message, null);
        TestServer.runStartedServices(mApp);
    }

    /**
     * Searches the shadow's notifications by EXTRA_TITLE. A title that is not found fails the test
     * with an AssertionError naming it, instead of returning null.
     */
    private Notification titled(String title) {
        for (Notification n : mNotifications.getAllNotifications()) {
            if (title.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }
}
