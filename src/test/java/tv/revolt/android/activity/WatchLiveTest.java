/*
 * Robolectric tests of MainActivity's live player, entered from the result the authorization
 * screen would return rather than through the gate itself. setUp builds the activity on the feed
 * title, already resumed, with the drawer marked as opened before. authorized() pauses and stops
 * it, delivers RESULT_OK with the stream URL under DrawerActivity.REQUEST_WATCH_LIVE, then resumes
 * it. That brings up the player fragment, its news list and the DraggableView. The helpers find
 * fragments by container id and search the view tree for the VideoView. They advance the main
 * looper either by a flat second (settle) or in drawn frames (frames), for animations that only
 * run while drawing.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.github.pedrovgs.DraggableView;

import org.junit.After;
import org.junit.Before;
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
import tv.revolt.android.fragment.ArticleDetailFragment;
import tv.revolt.android.fragment.FeedNewsListFragment;
import tv.revolt.android.fragment.WatchLiveVideoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live player in MainActivity. The TV-provider gate never opens, so each test begins behind
 * it: with the result the authorization screen would return.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WatchLiveTest {
    private RevoltApplication mApp;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    /**
     * The URL handed back as the authorization result; the player's VideoView must end up holding
     * exactly this string.
     */
    private String mStream;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        // a returning user: the drawer doesn't open by itself
        mApp.setNavigationDrawerOpenedFirstTime();
        // setup() runs create through resume, so each test starts from a resumed activity, which
        // authorized() then pauses and stops.
        mController = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getIntent(mApp, mApp.getString(R.string.title_the_feed))).setup();
        mMain = mController.get();
        mStream = RevoltApplication.API_URL + "/live/stream.m3u8";
    }

    /**
     * Ends the screen, so that no load it has running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void authorizationResultPlaysTheStream() {
        authorized();

        Fragment player = fragment(R.id.fragment_placeholder_video);
        assertTrue(player instanceof WatchLiveVideoFragment);
        // The VideoView is nested somewhere inside the fragment's view, so videoView() searches
        // for it; its shadow records the URI string that was set on it.
        assertEquals(mStream, shadowOf(videoView(player.getView())).getVideoURIString());
        // the live badge sits above the controls, below the bar that lies over the player
        int[] badge = new int[2];
        player.getView().findViewById(R.id.imageViewATT).getLocationInWindow(badge);
        // getLocationInWindow fills [x, y], so index 1 is the badge's top; it must be at least the
        // action bar's height, meaning it starts below the bar.
        assertTrue(badge[1] >= mMain.getActionBar().getHeight());
        assertTrue(fragment(R.id.fragment_placeholder_news) instanceof FeedNewsListFragment);
        assertEquals(View.VISIBLE, draggable().getVisibility());
        // A fresh authorization opens the player maximized, not docked.
        assertTrue(draggable().isMaximized());
    }

    @Test
    public void backDocksThenClosesThePlayerThenLeaves() {
        authorized();
        mMain.onBackPressed();
        // A second of main-looper time lets the docking animation finish before its state is
        // checked.
        settle();
        assertTrue(draggable().isMinimized());

        mMain.onBackPressed();
        settle();
        assertNull(fragment(R.id.fragment_placeholder_video));
        assertNull(fragment(R.id.fragment_placeholder_news));

        mMain.onBackPressed();
        // With the player gone, the third Back has nothing left to close and the activity
        // finishes.
        assertTrue(mMain.isFinishing());
    }

    /**
     * While the player is open, the drawer's Watch Live brings it back without the gate.
     */
    @Test
    public void watchLiveWithThePlayerOpenSkipsTheGate() {
        authorized();
        mMain.onBackPressed();
        settle();

        // Home opens the drawer, and Watch Now is only clicked after frames() has let its slide
        // run.
        shadowOf(mMain).clickMenuItem(android.R.id.home);
        frames();
        mMain.findViewById(R.id.textViewWatchNow).performClick();
        frames();
        // Null here means no screen was started for a result, so the authorization screen was not
        // shown again.
        assertNull(shadowOf(mMain).getNextStartedActivityForResult());
        assertTrue(draggable().isMaximized());
    }

    /**
     * An article tapped in the player's news list: its share button shares nothing until the
     * article's row has loaded, then the article.
     */
    @Test
    public void articleFromThePlayersNewsSharesOnceLoaded() throws Exception {
        authorized();
        // Runs the sync services the screen started, so news rows reach the provider before the
        // list is read.
        TestServer.runStartedServices(mApp);
        final ListView news = (ListView) fragment(R.id.fragment_placeholder_news).getView().findViewById(R.id.listView);
        // the rows stored by the syncs load on a loader thread, and again once all are stored
        TestServer.idleUntil(() -> news.getAdapter().getItemId(0) > 0);
        // Fifty 10 ms sleeps with the main looper idled after each give the second load, run on
        // the loader thread, time to post its result back.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The list has no real size here; laying it out this tall creates child views for its
        // rows, so getChildAt(0) is not null.
        news.layout(0, 0, 480, 100000);
        news.performItemClick(news.getChildAt(0), 0, news.getAdapter().getItemId(0));
        // Runs the fragment transaction the tap committed, so the article is already in the news
        // container when it is looked up.
        mMain.getSupportFragmentManager().executePendingTransactions();
        final ArticleDetailFragment article = (ArticleDetailFragment) fragment(R.id.fragment_placeholder_news);
        View share = article.getView().findViewById(R.id.imageViewShare);

        share.performClick();
        // Until the article's row has loaded it has no title, so this first tap must start
        // nothing.
        assertNull(shadowOf(mMain).getNextStartedActivity());
        TestServer.idleUntil(() -> article.getCurrentTitle() != null);
        share.performClick();
        // Sharing starts a chooser; the intent actually being shared travels inside it as
        // EXTRA_INTENT.
        Intent sent = shadowOf(mMain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the start of the text is checked: the title followed by a space.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(article.getCurrentTitle() + " "));
    }

    /**
     * An article opened from the player's news list, the player docked, then another drawer item:
     * the article goes with the old content, and Back goes on to close the player.
     */
    @Test
    public void backAfterADrawerChoiceClosesThePlayerNotARemovedArticle() throws Exception {
        authorized();
        final ListView news = (ListView) ((FeedNewsListFragment) fragment(R.id.fragment_placeholder_news)).getListView();
        // The services run inside the condition, so syncs started while waiting are also
        // completed, until the list has at least one child row.
        TestServer.idleUntil(() -> {
            TestServer.runStartedServices(mApp);
            return news.getChildCount() > 0;
        });
        news.performItemClick(news.getChildAt(0), 0, news.getItemIdAtPosition(0));
        settle();
        assertTrue(fragment(R.id.fragment_placeholder_news) instanceof ArticleDetailFragment);
        // Docks the player directly, without going through Back.
        draggable().minimize();
        settle();

        shadowOf(mMain).clickMenuItem(android.R.id.home);
        frames();
        mMain.findViewById(R.id.textViewVOD).performClick();
        frames();
        // The drawer choice replaced the content, so the article is gone from the news container.
        assertTrue(fragment(R.id.fragment_placeholder_news) instanceof FeedNewsListFragment);

        mMain.onBackPressed();
        settle();
        // Back now closes the player instead of returning to the removed article.
        assertNull(fragment(R.id.fragment_placeholder_video));
    }

    /**
     * MainActivity is stopped while the auth screen runs; its result arrives before the resume.
     */
    private void authorized() {
        // Pausing and stopping puts the activity in the state it has while the authorization
        // screen is in front of it.
        mController.pause().stop();
        shadowOf(mMain).callOnActivityResult(DrawerActivity.REQUEST_WATCH_LIVE, Activity.RESULT_OK,
                new Intent().putExtra(WatchNowAuthActivity.EXTRA_STREAM_URL, mStream));
        // Restart, resume and postResume complete the return; settle() then runs the fragment work
        // the result queued.
        mController.restart().resume().postResume();
        settle();
    }

    private Fragment fragment(int container) {
        // Returns null when the container holds no fragment.
        return mMain.getSupportFragmentManager().findFragmentById(container);
    }

    private DraggableView draggable() {
        return (DraggableView) mMain.findViewById(R.id.draggable_view);
    }

    private static VideoView videoView(View view) {
        // Depth-first over the children. For a view that is not a ViewGroup the loop does not run,
        // so the view itself is tested.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = videoView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Reached only when no child subtree had one; returns the view if it is a VideoView,
        // otherwise null.
        return view instanceof VideoView ? (VideoView) view : null;
    }

    private static void settle() {
        // Moves the main looper's clock a second ahead, so delayed posts due within that second
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A second of frames drawn as the display would, so that the drawer's slide runs.
     */
    private void frames() {
        View decor = mMain.getWindow().getDecorView();
        // The bitmap matches the decor's size; Bitmap.createBitmap rejects a zero width or height,
        // so the window must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten 100 ms steps, each followed by a draw, add up to one second.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(canvas);
        }
    }
}
