/*
 * Robolectric tests open VideoDetailActivity against TestServer and check which player fragment it
 * shows, which stream it plays, how it advances through clips, how its info fragment changes
 * video, its exit animation and its behaviour when recreated. The open helper builds the screen,
 * waits for its main fragment and drains the looper, and keeps the controller in mController so
 * that tearDown can destroy it. player, playing and complete reach the VideoView inside the
 * fragment with id youtube_fragment and read or fire its shadow's state. feedVideo syncs The Feed
 * and builds an intent from a local row id found by rowId, and views reads a video's count from
 * the server's JSON.
 */
package tv.revolt.android.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.AnalyticsHLSFragment;
import tv.revolt.android.fragment.RevoltYouTubeFragment;
import tv.revolt.android.fragment.VideoDetailFragment;
import tv.revolt.android.fragment.VideoInfoFragment;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19: the video screen as the feed and a push open it, against the stand-in server, whose
 * videos are HLS (stubs/server/data).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = VideoDetailTest.ShadowPackageMonitor.class)
public class VideoDetailTest {
    /**
     * The share button's chooser model watches installs through a system service Robolectric
     * lacks; there are no installs to watch here.
     */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class ShadowPackageMonitor {
        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }
    }

    private RevoltApplication mApp;
    /**
     * Set by open, or directly in adFailingBeforeTheResumeAddsOneVideo; tearDown uses it, so every
     * test must set it.
     */
    private ActivityController<VideoDetailActivity> mController;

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
    public void feedVideoPlaysInTheHlsPlayerOnceTheAdFailsAndIsCounted() throws Exception {
        // Syncs The Feed first, so the feed rows exist in the local provider before their row ids
        // are looked up.
        mApp.startService(new Intent(mApp, RevoltSyncService.class).setAction(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED));
        TestServer.runStartedServices(mApp);
        // The count is read before the screen opens, so the wait below passes once the server's
        // count reaches exactly one more.
        int views = views("501");

        VideoDetailActivity video = open(VideoDetailActivity.getIntent(mApp,
                ContentUris.withAppendedId(RevoltContract.Feed.getContentUri("Feed"), rowId("1010"))));
        assertTrue(player(video) instanceof AnalyticsHLSFragment);
        assertEquals(TestServer.url() + "/static/v501.m3u8", playing(video));
        TestServer.idleUntil(() -> views("501") == views + 1);
    }

    @Test
    public void videoFromAPushIsFetchedThenPlayed() throws Exception {
        // A push gives only the feed id; the screen fetches the video through a service, which
        // runStartedServices runs, and the test waits until a stream is set.
        VideoDetailActivity video = open(VideoDetailActivity.getIntent(mApp, "1011"));
        TestServer.runStartedServices(mApp);
        TestServer.idleUntil(() -> playing(video) != null);
        assertEquals(TestServer.url() + "/static/v502.m3u8", playing(video));
    }

    @Test
    public void youTubeLinksPlayInTheYouTubePlayer() throws Exception {
        ContentValues row = new ContentValues();
        row.put("feed_id", "9001");
        row.put("title", "Studio Session");
        // Inserting a row straight into the Video table with a YouTube link should make the screen
        // pick the YouTube player rather than the HLS one.
        row.put("media_url", "https://www.youtube.com/watch/x1y2z3");
        Uri uri = mApp.getContentResolver().insert(RevoltContract.Video.CONTENT_URI, row);

        VideoDetailActivity video = open(VideoDetailActivity.getIntent(mApp, uri));
        assertTrue(player(video) instanceof RevoltYouTubeFragment);
        // the YouTube stand-in hands over a player that loads nothing; the user leaves
        video.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
    }

    @Test
    public void playResumesWhereTheUserSeekedWhilePaused() throws Exception {
        VideoDetailActivity video = open(feedVideo("1010"));
        VideoView view = (VideoView) player(video).getView().findViewById(R.id.videoView);
        // There is no real media, so the test sets a duration of 184000 ms on the shadow and calls
        // onPrepared itself, then seeks to 5000 ms while the video is paused.
        shadowOf(view).setDuration(184000);
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        view.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View play = player(video).getView().findViewById(R.id.imageViewPlay);
        play.performClick();
        SeekBar seekBar = (SeekBar) player(video).getView().findViewById(R.id.seekBar);
        // A right key press on the seek bar moves its progress forward from 5000; the second play
        // click must then resume at that progress, not at 5000.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int seeked = seekBar.getProgress();
        assertTrue(seeked > 5000);
        play.performClick();
        assertTrue(view.isPlaying());
        assertEquals(seeked, view.getCurrentPosition());
    }

    /**
     * Each clip that ends plays the next of the feed's videos, until the one the fragment reports
     * as the playlist's last.
     */
    @Test
    public void clipsPlayOnToTheOneReportedLastInThePlaylist() throws Exception {
        VideoDetailActivity video = open(feedVideo("1010"));
        VideoDetailFragment detail = (VideoDetailFragment) video.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        // The loop is capped at 10 clips and stops once the fragment reports the last one; in each
        // round the clip position must equal the loop index before that clip ends and the stream
        // changes.
        for (int clip = 0; clip < 10 && !detail.isLastVideoInPlaylist(); clip++) {
            assertEquals(clip, detail.getCurrentClipPosition());
            String before = playing(video);
            complete(video);
            TestServer.idleUntil(() -> !before.equals(playing(video)));
        }
        assertTrue(detail.isLastVideoInPlaylist());
        String last = playing(video);
        // Ending the last clip must leave the same stream set after 1 s.
        complete(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(last, playing(video));
    }

    /**
     * The info below a show (an article with a video) is switched to a gallery video, which has
     * no article: its teaser shows.
     */
    @Test
    public void infoSwitchedFromAnArticleToAVideoShowsTheVideosTeaser() throws Exception {
        VideoDetailActivity video = open(feedVideo("1024"));
        final TextView title = (TextView) video.findViewById(R.id.textViewTitle);
        // Row 1024 is the show with an article; the wait for its title means the info has loaded,
        // and its teaser stays hidden.
        TestServer.idleUntil(() -> "The Countdown".equals(title.getText().toString()));
        TextView teaser = (TextView) video.findViewById(R.id.textViewTeaser);
        assertEquals(View.GONE, teaser.getVisibility());

        ContentValues row = new ContentValues();
        row.put("feed_id", "9002");
        row.put("title", "Studio Session");
        row.put("teaser", "A session in the studio.");
        Uri uri = mApp.getContentResolver().insert(RevoltContract.Video.CONTENT_URI, row);
        ((VideoInfoFragment) video.getSupportFragmentManager().findFragmentByTag("frag_video_info")).setVideoUri(uri);
        TestServer.idleUntil(() -> "Studio Session".equals(title.getText().toString()));
        assertEquals(View.VISIBLE, teaser.getVisibility());
        assertEquals("A session in the studio.", teaser.getText().toString());
        // The new row has no article, so the article's web view stays hidden and the teaser is
        // shown instead.
        assertEquals(View.GONE, video.findViewById(R.id.webViewContent).getVisibility());
    }

    /**
     * Back on a screen opened from a thumbnail shrinks the image back onto the thumbnail.
     */
    @Test
    public void exitAnimationShrinksTheImageOntoTheThumbnail() throws Exception {
        mApp.startService(new Intent(mApp, RevoltSyncService.class).setAction(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED));
        TestServer.runStartedServices(mApp);
        // The thumbnail was at (40, 300) on screen with a size of 160 by 90; these numbers are
        // what the exit animation aims for.
        VideoDetailActivity video = open(VideoDetailActivity.getIntent(mApp, new int[] { 40, 300 }, 160, 90,
                R.layout.item_feed_video, ContentUris.withAppendedId(RevoltContract.Feed.getContentUri("Feed"), rowId("1010"))));
        ImageView image = (ImageView) video.findViewById(R.id.imageViewVideo);
        int[] place = new int[2];
        image.getLocationOnScreen(place);
        int width = image.getWidth();
        int height = image.getHeight();
        assertTrue(width > 0 && height > 0);

        video.onBackPressed();
        // Three seconds of looper time lets the exit animation end before the image's scale and
        // offset are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Scale is the thumbnail's size over the image's, and translation is the thumbnail's place
        // minus the image's: an image 320 wide at x 0 ends with scaleX 0.5 and translationX 40.
        assertEquals(160f / width, image.getScaleX(), 0.001f);
        assertEquals(90f / height, image.getScaleY(), 0.001f);
        assertEquals(40f - place[0], image.getTranslationX(), 0.5f);
        assertEquals(300f - place[1], image.getTranslationY(), 0.5f);
        assertTrue(video.isFinishing());
    }

    /**
     * The screen is made anew, as after a change of settings: the restored player goes on to the
     * next clip when its own ends.
     */
    @Test
    public void recreatedScreenPlaysOnToTheNextClip() throws Exception {
        open(feedVideo("1010"));
        // recreate replaces the activity, so the new one is read back from the controller; the
        // reference open returned points at the old one.
        mController.recreate();
        final VideoDetailActivity video = mController.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final String first = playing(video);
        assertEquals(TestServer.url() + "/static/v501.m3u8", first);
        complete(video);
        TestServer.idleUntil(() -> !first.equals(playing(video)));
    }

    /**
     * The info is given its video before it is added.
     */
    @Test
    public void infoGivenItsVideoBeforeItStartsShowsIt() throws Exception {
        VideoDetailActivity video = open(feedVideo("1010"));
        ContentValues row = new ContentValues();
        row.put("feed_id", "9003");
        row.put("title", "Studio Session");
        Uri uri = mApp.getContentResolver().insert(RevoltContract.Video.CONTENT_URI, row);
        // The fragment is given its URI before the transaction adds it, which tests a URI set
        // before the fragment has a view.
        final VideoInfoFragment info = VideoInfoFragment.getInstance();
        info.setVideoUri(uri);
        video.getSupportFragmentManager().beginTransaction().add(R.id.fragment_placeholder_details, info).commit();
        // Waits until the fragment has a view and that view's title shows the inserted row.
        TestServer.idleUntil(() -> info.getView() != null
                && "Studio Session".equals(((TextView) info.getView().findViewById(R.id.textViewTitle)).getText().toString()));
    }

    /**
     * The feed's video with this id, after a sync of The Feed.
     */
    private Intent feedVideo(String feedId) throws Exception {
        mApp.startService(new Intent(mApp, RevoltSyncService.class).setAction(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED));
        TestServer.runStartedServices(mApp);
        return VideoDetailActivity.getIntent(mApp, ContentUris.withAppendedId(RevoltContract.Feed.getContentUri("Feed"), rowId(feedId)));
    }

    /**
     * The HLS player's clip ends.
     */
    private static void complete(VideoDetailActivity video) {
        VideoView view = (VideoView) player(video).getView().findViewById(R.id.videoView);
        // Fires the completion listener the VideoView was given, passing null for the player, and
        // then drains the looper so that the next clip is started.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The screen is recreated, as after process death, with its video showing: that video stays
     * the only one, with no second ad before it.
     */
    @Test
    public void recreatedScreenKeepsItsOneVideo() throws Exception {
        ContentValues row = new ContentValues();
        row.put("feed_id", "9002");
        row.put("title", "Backstage");
        row.put("media_url", "https://www.youtube.com/watch/a1b2c3");
        open(VideoDetailActivity.getIntent(mApp, mApp.getContentResolver().insert(RevoltContract.Video.CONTENT_URI, row)));
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player(mController.get()) instanceof RevoltYouTubeFragment);
        // One back stack entry means the recreated screen still has just its single video, with no
        // second entry added for an ad.
        assertEquals(1, mController.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * The ad's failed load arrives before the screen has resumed.
     */
    @Test
    public void adFailingBeforeTheResumeAddsOneVideo() throws Exception {
        // Only create runs at first, and the looper is drained there, so the ad's failed load
        // arrives before the rest of the lifecycle is run by hand.
        mController = Robolectric.buildActivity(VideoDetailActivity.class, VideoDetailActivity.getIntent(mApp, "1011")).create();
        shadowOf(Looper.getMainLooper()).idle();
        mController.start().postCreate(null).resume().postResume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mController.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * Starts the screen and passes the ad stand-in's failed load.
     */
    private VideoDetailActivity open(Intent intent) throws Exception {
        mController = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        final VideoDetailActivity video = mController.get();
        // Waits for the main fragment, and then drains the looper once more so the ad's failed
        // load is handled before the test goes on.
        TestServer.idleUntil(() -> video.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }

    private static Fragment player(VideoDetailActivity video) {
        // Both the HLS and the YouTube player fragments are placed under this one id.
        return video.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
    }

    /**
     * The stream the HLS player's video view was given.
     */
    private static String playing(VideoDetailActivity video) {
        VideoView view = (VideoView) player(video).getView().findViewById(R.id.videoView);
        // Stays null until the fragment gives the view a URI, which is what the push test waits
        // on.
        return shadowOf(view).getVideoURIString();
    }

    private long rowId(String feedId) {
        // Selects the row by feed_id, asserts that it exists, returns the first row's _id and
        // closes the cursor.
        Cursor c = mApp.getContentResolver().query(RevoltContract.Feed.getContentUri("Feed"), new String[] { "_id" },
                "Feed.feed_id=?", new String[] { feedId }, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * The server's view count of a video.
     */
    private static int views(String mediaId) throws Exception {
        // try-with-resources closes the stream, and the response body is parsed as a JSON object
        // whose views field must be an int.
        try (InputStreamReader in = new InputStreamReader(new URL(TestServer.url() + "/media/" + mediaId).openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject().get("views").getAsInt();
        }
    }
}
