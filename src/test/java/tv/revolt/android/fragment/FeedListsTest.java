/*
 * Robolectric tests of the lists MainActivity shows for the feed, news, social and video titles.
 * open(title) builds the activity on a drawer title and runs the sync services it started against
 * TestServer. It then waits until the list's adapter holds cursor rows. The checks read content
 * types and dates from the adapter's Cursor items, tap rows through the list's shadow, and read
 * the next started activity or service from the shadows. Pointing TestServer at closedUrl() makes
 * later syncs fail, for the offline cases. Because recreation makes a new view tree, mMain and
 * mList are looked up again after each recreate.
 */
package tv.revolt.android.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.activity.MainActivity;
import tv.revolt.android.activity.PagingArticleDetailActivity;
import tv.revolt.android.activity.VideoDetailActivity;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.view.ClockView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10 to J14: the lists as MainActivity shows them, filled by the sync service they start from
 * the stand-in server. Counts follow stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FeedListsTest {
    private RevoltApplication mApp;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    /**
     * Set by open(); every helper reads rows through this list's adapter.
     */
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
    }

    /**
     * Ends the screen, so that no load it has running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void theFeedShowsServerRowsAndOpensNewsAndVideos() throws Exception {
        open(R.string.title_the_feed);
        // types(19) also asserts that exactly 19 items are Cursor rows; the header and footer are
        // not cursors, so they are not counted.
        assertEquals(new HashSet<String>(Arrays.asList("video", "news", "shows", "advertisement")), types(19));
        assertEquals(View.VISIBLE, mList.getChildAt(0).getVisibility());

        // position 0 is the hero header
        assertEquals("news", row(1).getString(row(1).getColumnIndex("content_type")));
        // click() returns the intent of the activity the tap started.
        Intent article = click(1);
        assertEquals(PagingArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        // The expected URI is built from the Feed table and the id the list reports for that
        // position.
        assertEquals(feedUri("Feed", mList.getItemIdAtPosition(1)), article.getParcelableExtra("news_uri"));
        assertTrue(article.hasExtra("screen_location"));

        assertEquals("video", row(2).getString(row(2).getColumnIndex("content_type")));
        Intent video = click(2);
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(feedUri("Feed", mList.getItemIdAtPosition(2)), video.getParcelableExtra("the_feed_video_uri"));
    }

    @Test
    public void scrollingNearTheEndAsksForTheNextPage() throws Exception {
        open(R.string.title_the_feed);
        // Scrolling to the last item and then letting two seconds pass gives the near-end check
        // time to start the next page's sync.
        mList.smoothScrollToPosition(mList.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent page = shadowOf(mApp).getNextStartedService();
        assertEquals(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED, page.getAction());
        // The offset is 19, the number of rows already shown, so the next page starts after them.
        assertEquals(19, page.getIntExtra(RevoltSyncService.EXTRA_THEFEED_OFFSET, 0));
    }

    /**
     * A page that fails to arrive doesn't stop the next scroll from asking again.
     */
    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        open(R.string.title_the_feed);
        // Syncs started from now on fail to reach a server.
        TestServer.pointAt(mApp, TestServer.closedUrl());
        for (int i = 0; i < 2; i++) {
            // Going back to the top first makes each pass a new scroll toward the end.
            mList.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            mList.smoothScrollToPosition(mList.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // peek leaves the request queued, so runStartedServices below still runs it.
            Intent page = shadowOf(mApp).peekNextStartedService();
            // Both passes ask for offset 19, because the failed page added no rows.
            assertEquals(19, page.getIntExtra(RevoltSyncService.EXTRA_THEFEED_OFFSET, 0));
            TestServer.runStartedServices(mApp);
            assertEquals(mApp.getString(R.string.no_internet_connection_available), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The position kept over a recreation is applied to the rows loaded then; a later load
     * leaves the user's own scrolling alone.
     */
    @Test
    public void laterLoadsKeepTheUsersPositionAfterRecreation() throws Exception {
        open(R.string.title_the_feed);
        // Position 5 is what the recreation should keep.
        mList.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation gives a new activity and view tree, so both are fetched again below.
        mController.recreate();
        mMain = mController.get();
        mList = (ListView) mMain.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();

        // The user's own scroll after the restore; the later load must keep it and not jump back
        // to 5.
        mList.setSelection(10);
        // the sync started on resume ends and the rows load again, queried on a loader thread
        TestServer.runStartedServices(mApp);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still 10 after the reload, so only the load right after recreation applied the saved
        // position.
        assertEquals(10, mList.getFirstVisiblePosition());
    }

    /**
     * The time tag and clock show the date of the top row; the hero header comes before the rows.
     */
    @Test
    public void timeTagShowsTheTopRowsDate() throws Exception {
        open(R.string.title_the_feed);
        // Makes the item at position 4 the first visible one.
        mList.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, mList.getFirstVisiblePosition());

        CharSequence shown = ((TextView) mMain.findViewById(R.id.timestamp_tag__textview)).getText();
        // age(4) is row 4's date as relative text from now, with one-second resolution; the tag
        // must match it exactly.
        assertEquals(age(4), shown.toString());
        // It must also differ from row 5's text, so the tag follows the top row and not the one
        // after it.
        assertNotEquals(age(5), shown.toString());
    }

    @Test
    public void refreshWithoutNetworkTellsTheUserAndKeepsTheRows() throws Exception {
        open(R.string.title_the_feed);
        TestServer.pointAt(mApp, TestServer.closedUrl());
        shadowOf(mMain).clickMenuItem(R.id.itemRefresh);
        TestServer.runStartedServices(mApp);

        assertEquals(mApp.getString(R.string.no_internet_connection_available), ShadowToast.getTextOfLatestToast());
        // Two items are header and footer; all 19 rows are still there after the failed refresh.
        assertEquals(19, mList.getAdapter().getCount() - 2);
    }

    @Test
    public void filterNarrowsTheRowsAndTheNextSync() throws Exception {
        open(R.string.title_the_feed);
        shadowOf(mMain).clickMenuItem(R.id.itemFilterFeed);
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar stays hidden while the filter dialog is up.
        assertFalse(mMain.getActionBar().isShowing());
        // The dialog is found by the tag "foo" as it stands.
        FilterTheFeedDialogFragment filter = (FilterTheFeedDialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("foo");
        filter.getView().findViewById(R.id.textViewFilterNews).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(mMain.getActionBar().isShowing());
        // After choosing News, only 9 news rows are left.
        assertEquals(new HashSet<String>(Arrays.asList("news")), types(9));
        shadowOf(mMain).clickMenuItem(R.id.itemRefresh);
        // The next refresh carries the chosen filter to the sync as a serializable extra.
        assertEquals(FilterTheFeedDialogFragment.Filter.NEWS,
                shadowOf(mApp).getNextStartedService().getSerializableExtra(RevoltSyncService.EXTRA_FEED_CONTENT_TYPE));
    }

    /**
     * A new screen, as after a rotation, restores the clock without animation.
     */
    @Test
    public void theFeedClockKeepsItsTimeWhenTheScreenIsMadeAgain() throws Exception {
        open(R.string.title_the_feed);
        // Scrolling to row 8 moves the clock off its starting time before the screen is made
        // again.
        mList.smoothScrollToPosition(8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        float shown = ((ClockView) mMain.findViewById(R.id.clockView)).getTime();

        mMain = mController.recreate().get();
        // Compared with a zero tolerance: the restored time must be the same float.
        assertEquals(shown, ((ClockView) mMain.findViewById(R.id.clockView)).getTime(), 0f);
    }

    @Test
    public void newsListOpensTheTappedArticle() throws Exception {
        open(R.string.title_news);
        // The news list holds 9 rows, all of type news.
        assertEquals(new HashSet<String>(Arrays.asList("news")), types(9));

        Intent article = click(0);
        assertEquals(PagingArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(feedUri("News", mList.getItemIdAtPosition(0)), article.getParcelableExtra("news_uri"));
    }

    @Test
    public void socialListShowsPostsThatOpenNothing() throws Exception {
        open(R.string.title_social);
        assertEquals(new HashSet<String>(Arrays.asList("social")), types(8));

        click(0);
        // Social rows start no activity; the tap only shows this toast text as it stands.
        assertEquals("TBI", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoGalleryOpensTheTappedVideo() throws Exception {
        open(R.string.title_videos);
        // Only one item besides the rows here, unlike the feed's header and footer.
        assertEquals(15, mList.getAdapter().getCount() - 1);

        Intent video = click(0);
        assertEquals(VideoDetailActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(feedUri("Video", mList.getItemIdAtPosition(0)), video.getParcelableExtra("the_feed_video_uri"));
    }

    private void open(int title) throws Exception {
        // setup() takes the activity to resumed, which starts the sync that runStartedServices
        // then completes.
        mController = Robolectric.buildActivity(MainActivity.class, MainActivity.getIntent(mApp, mApp.getString(title))).setup();
        mMain = mController.get();
        TestServer.runStartedServices(mApp);
        // The wait that follows ends when the item second from last is a Cursor; with the feed's
        // 19 rows plus header and footer, item 19 of 21 is the last row.
        mList = (ListView) mMain.findViewById(R.id.listView);
        // the synced rows load on a loader thread
        TestServer.idleUntil(() -> mList.getAdapter().getCount() > 1 && mList.getAdapter().getItem(mList.getAdapter().getCount() - 2) instanceof Cursor);
    }

    /**
     * The content types of the rows, after checking their number (header and footer aside).
     */
    private Set<String> types(int rows) {
        // A set, so each content type is listed once however many rows have it.
        Set<String> types = new HashSet<String>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            // Header and footer items are not Cursors, so they are skipped.
            if (mList.getAdapter().getItem(i) instanceof Cursor) {
                types.add(row(i).getString(row(i).getColumnIndex("content_type")));
                // Counts down from the expected number of rows.
                rows--;
            }
        }
        // Zero means exactly as many Cursor rows as the caller expected; for example, types(9)
        // over 9 news rows and one footer ends at 0.
        assertEquals(0, rows);
        return types;
    }

    private String age(int position) {
        long date = row(position).getLong(row(position).getColumnIndex("date"));
        // Relative time from the row's date to now, with 1000 ms as the smallest unit shown.
        return DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), 1000).toString();
    }

    private Cursor row(int position) {
        // Each adapter item is a cursor already moved to that row, so the row is read straight
        // from it.
        return (Cursor) mList.getAdapter().getItem(position);
    }

    private Intent click(int position) {
        // The shadow's click takes only the position and performs the tap.
        shadowOf(mList).performItemClick(position);
        return shadowOf(mMain).getNextStartedActivity();
    }

    private static Uri feedUri(String table, long id) {
        return Uri.parse("content://tv.revolt.android/" + table + "/" + id);
    }
}
