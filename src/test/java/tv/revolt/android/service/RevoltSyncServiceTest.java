/*
 * Runs each RevoltSyncService action in-process. run() builds the service with Robolectric, calls
 * onHandleIntent on the test thread, then idles the main looper so the service's local broadcasts
 * arrive. setUp registers a receiver that appends each broadcast's EXTRA_STATE to mStates in
 * arrival order. column() reads the stored result back through the app's ContentResolver as one
 * string per row.
 */
package tv.revolt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.FilterTheFeedDialogFragment.Filter;
import tv.revolt.android.provider.RevoltContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each sync action against the stand-in server, checked through the rows RevoltProvider returns.
 * Counts follow stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RevoltSyncServiceTest {
    private static final Uri FEED = RevoltContract.Feed.getContentUri("Feed");

    private RevoltApplication mApp;
    /**
     * Filled by the receiver in setUp, one entry per broadcast. JUnit makes a new instance for
     * each test, so it always starts empty.
     */
    private final List<String> mStates = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        // The receiver is local, so only broadcasts the app sends through LocalBroadcastManager
        // reach it.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStates.add(intent.getStringExtra(RevoltSyncService.EXTRA_STATE));
            }
        }, new IntentFilter(RevoltSyncService.INTENT_EVENT));
    }

    @Test
    public void syncFeedFillsFeedAndHero() throws Exception {
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED));

        List<String> types = column(FEED, "content_type", null);
        // 29 feed rows come back, spread across six content types.
        assertEquals(29, types.size());
        assertEquals(new HashSet<String>(Arrays.asList("news", "video", "social", "shows", "campaign", "advertisement")),
                new HashSet<String>(types));
        // The Hero view holds only item 1000.
        assertEquals(Arrays.asList("1000"), column(RevoltContract.Feed.getContentUri("Hero"), "feed_id", null));
        // author_name comes from the join with the author row; the selection qualifies feed_id
        // with the Feed table.
        assertEquals(Arrays.asList("Dana Reyes"), column(FEED, "author_name", "Feed.feed_id=?", "1002"));
        // Media links are stored pointing at the server's /static/ path, built from
        // TestServer.url().
        assertTrue(column(FEED, "media_alternate", "Feed.feed_id=?", "1001").get(0).startsWith(TestServer.url() + "/static/"));
        // The date column holds epoch milliseconds as text, and the value must fall within the
        // last 86400000 ms, one day before now.
        long date = Long.parseLong(column(FEED, "date", "Feed.feed_id=?", "1001").get(0));
        assertTrue(date > System.currentTimeMillis() - 86400000L && date < System.currentTimeMillis());
        // Exactly a start state and a stop state arrive, in that order, with nothing between them.
        assertEquals(Arrays.asList(RevoltSyncService.STATE_SYNC_FEED_START, RevoltSyncService.STATE_SYNC_FEED_STOP), mStates);
    }

    @Test
    public void syncFeedWithContentTypeFilter() throws Exception {
        // The Filter.NEWS extra limits the sync to news, leaving 9 rows instead of 29.
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED).putExtra(RevoltSyncService.EXTRA_FEED_CONTENT_TYPE, Filter.NEWS));

        List<String> types = column(FEED, "content_type", null);
        assertEquals(9, types.size());
        assertEquals(Collections.singleton("news"), new HashSet<String>(types));
    }

    @Test
    public void syncNewsAndSocial() throws Exception {
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_FEED_NEWS));
        // The two actions fill separate views, so the social sync leaves the 9 news rows read
        // below in place.
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_FEED_SOCIAL));

        List<String> news = column(RevoltContract.Feed.getContentUri("News"), "content_type", null);
        assertEquals(9, news.size());
        assertEquals(Collections.singleton("news"), new HashSet<String>(news));
        List<String> avatars = column(RevoltContract.Feed.getContentUri("Social"), "social_avatar", null);
        assertEquals(8, avatars.size());
        for (String avatar : avatars) {
            // Every avatar must end in /static/, then one of the three hosts in the pattern, then
            // /avatar.png.
            assertTrue(avatar, avatar.matches(".*/static/(twimg\\.com|instagram\\.com|graph\\.facebook\\.com)/avatar\\.png"));
        }
    }

    @Test
    public void syncVideoGalleryPageByPage() throws Exception {
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_VIDEO_GALLERY));
        // The first page, sent with no offset, stores 15 videos.
        assertEquals(15, column(RevoltContract.Video.CONTENT_URI, "feed_id", null).size());

        // After the second page, asked for with offset 15, the table holds 18 rows, and its first
        // link points at the server's /static/ path.
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_VIDEO_GALLERY).putExtra(RevoltSyncService.EXTRA_THEFEED_OFFSET, 15));
        List<String> links = column(RevoltContract.Video.CONTENT_URI, "media_url", null);
        assertEquals(18, links.size());
        assertTrue(links.get(0).startsWith(TestServer.url() + "/static/"));
    }

    @Test
    public void syncScheduleForADay() throws Exception {
        // Parsing in UTC makes start the UTC midnight of 2030-06-15, the same day that is passed
        // as the extra.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = day.parse("2030-06-15").getTime();
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_SCHEDULE).putExtra(RevoltSyncService.EXTRA_SCHEDULE_START_DATE, "2030-06-15"));

        // the service asks for the day before through three days after
        assertEquals(60, column(RevoltContract.Schedules.CONTENT_URI, "programmingid", null).size());
        // Rows with air_time from start up to start plus 86400000 ms belong to the requested day
        // itself; 12 of the 60 fall there.
        List<String> titles = column(RevoltContract.Schedules.CONTENT_URI, "title",
                "air_time >= ? AND air_time < ?", String.valueOf(start), String.valueOf(start + 86400000L));
        assertEquals(12, titles.size());
        assertTrue(titles.contains("The Countdown"));
    }

    @Test
    public void searchKeepsOnlyMatchesOfTheLastTerm() throws Exception {
        run(intent(RevoltSyncService.SERVICE_ACTION_SEARCH_FEED).putExtra(RevoltSyncService.EXTRA_SEARCH_TERM, "festival"));
        Uri search = RevoltContract.Feed.getContentUri("Search");
        List<String> ids = column(search, "feed_id", null);
        // 1001 matches "festival" and 1003 does not, so the search filters on the term.
        assertTrue(ids.contains("1001") && !ids.contains("1003"));
        // column joins a row's four text columns with spaces, so the check passes when any of them
        // holds the term. Locale.US keeps lower-casing stable whatever the default locale is.
        for (String text : column(search, "title,teaser,content,hashtag", null)) {
            assertTrue(text, text.toLowerCase(Locale.US).contains("festival"));
        }

        run(intent(RevoltSyncService.SERVICE_ACTION_SEARCH_FEED).putExtra(RevoltSyncService.EXTRA_SEARCH_TERM, "vinyl"));
        // After a second search only the "vinyl" match remains, so each search replaces the
        // previous results.
        assertEquals(Arrays.asList("1009"), column(search, "feed_id", null));
    }

    @Test
    public void getArticleStoresOneItemAndNothingForAnUnknownId() throws Exception {
        run(intent(RevoltSyncService.SERVICE_ACTION_GET_ARTICLE).putExtra(RevoltSyncService.EXTRA_FEED_ID, "1004"));
        // An unknown id adds nothing, and the 1004 row stays the only one.
        run(intent(RevoltSyncService.SERVICE_ACTION_GET_ARTICLE).putExtra(RevoltSyncService.EXTRA_FEED_ID, "9999"));

        assertEquals(Arrays.asList("1004"), column(RevoltContract.FeedContent.CONTENT_URI, "feed_id", null));
        // The article body is stored as HTML.
        assertTrue(column(RevoltContract.FeedContent.CONTENT_URI, "content", null).get(0).startsWith("<p>"));
    }

    @Test
    public void noNetworkIsBroadcast() throws Exception {
        // With no server to reach, the service broadcasts STATE_SYNC_NO_NETWORK and stores no
        // rows.
        TestServer.pointAt(mApp, TestServer.closedUrl());
        run(intent(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED));

        assertTrue(mStates.contains(RevoltSyncService.STATE_SYNC_NO_NETWORK));
        assertEquals(0, column(FEED, "feed_id", null).size());
    }

    private Intent intent(String action) {
        // An explicit intent to the service, whose action chooses the sync to run.
        return new Intent(mApp, RevoltSyncService.class).setAction(action);
    }

    /**
     * Handles the intent on this thread as the service's worker would, then delivers broadcasts.
     */
    private void run(Intent intent) {
        // create() attaches the service to the app. onHandleIntent is then called directly, so the
        // work runs here and not on a worker thread.
        RevoltSyncService service = Robolectric.buildIntentService(RevoltSyncService.class, intent).create().get();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it hands the queued
        // states to the receiver before the test reads mStates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One value a row; several comma-separated columns give their values joined by spaces.
     */
    private List<String> column(Uri uri, String columns, String selection, String... args) {
        // The projection is the comma-split list; a null selection with no args reads every row.
        Cursor c = mApp.getContentResolver().query(uri, columns.split(","), selection, args, null);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            // String.valueOf turns a null first column into "null"; StringBuilder appends later
            // null columns the same way.
            StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append(' ').append(c.getString(i));
            }
            values.add(row.toString());
        }
        c.close();
        return values;
    }
}
