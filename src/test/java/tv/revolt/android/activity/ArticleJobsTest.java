/*
 * Drives the single and paging article screens, the full-screen photo screen and the share flows
 * against the local server. Each test starts the app afresh in setUp and closes its screens in
 * tearDown. Most tests first sync the feed into the content provider, then open a screen by a
 * provider row id or a feed id. Each test then waits with idle or runStartedServices for work done
 * on other threads, and checks the share intent that results. installInstagram registers a fake
 * target app in the package manager for the picture-sharing tests.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorvofen.sharecustom.android.ShareCustom;
import com.dorvofen.sharecustom.android.activity.ShareToInstagramActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.ArticleDetailFragment;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15 to J18: the article screens against the stand-in server, titles and slugs as in
 * stubs/server/data/feed.json.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ArticleJobsTest {
    /**
     * Content URI of the synced feed table; article screens opened by a row id get the row's id
     * appended to it.
     */
    private static final Uri FEED = RevoltContract.Feed.getContentUri("Feed");
    /**
     * Package name that installInstagram registers and that the sent picture intent must name.
     */
    private static final String INSTAGRAM = "com.instagram.android";

    private RevoltApplication mApp;

    @Before
    public void setUp() throws Exception {
        // A new application per test, already pointed at the local server.
        mApp = TestServer.startApp();
    }

    /**
     * Ends the screens, so that no load they have running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        TestServer.closeScreens();
    }

    @Test
    public void pagingThroughArticlesSharesTheOneShown() throws Exception {
        // Fills the provider from the server so that rowId can find 1002.
        syncTheFeed();
        Uri article = ContentUris.withAppendedId(FEED, rowId("1002"));
        PagingArticleDetailActivity paging = TestServer.open(PagingArticleDetailActivity.class,
                PagingArticleDetailActivity.getIntent(mApp, new int[] { 0, 200 }, 120, 80, article));
        final ViewPager pager = (ViewPager) paging.findViewById(R.id.pager);
        // The pager's adapter arrives once the feed cursor loads, so the counts are read only
        // after waiting for it.
        idle(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        assertEquals(9, pager.getAdapter().getCount());
        // Of the nine synced articles, 1002 sits at index 1, so the pager opens on the second
        // page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("New Studio Opens Downtown", shownTitle(paging));

        pager.setCurrentItem(2);
        // Paging only changes which fragment is visible; the title check confirms the new page is
        // the one that got shown before sharing.
        idle(() -> "Label Signs Five Newcomers".equals(shownTitle(paging)));
        // The expected text ends in "via "; assertShares appends the app name.
        assertShares(paging, "Label Signs Five Newcomers http://www.mediahub.example/news/label-signs-five-newcomers/1003 via ");
    }

    /**
     * The article asked for isn't in the feed: the pager stays empty and share has nothing to
     * offer.
     */
    @Test
    public void shareBeforeAnArticleIsFoundOffersNothing() throws Exception {
        syncTheFeed();
        PagingArticleDetailActivity paging = TestServer.open(PagingArticleDetailActivity.class,
                PagingArticleDetailActivity.getIntent(mApp, new int[] { 0, 200 }, 120, 80, ContentUris.withAppendedId(FEED, 99999)));
        // Nothing will ever load here, so the test waits a fixed second of looper time rather than
        // for a condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ViewPager) paging.findViewById(R.id.pager)).getAdapter().getCount());

        // The click returns true because the item exists; no chooser starts.
        assertTrue(shadowOf(paging).clickMenuItem(R.id.menu_item_share));
        assertNull(shadowOf(paging).getNextStartedActivity());
    }

    /**
     * An article from a push, shared while it is still being fetched.
     */
    @Test
    public void shareWhileASingleArticleLoadsOffersNothing() throws Exception {
        SingleArticleDetailActivity single = TestServer.open(SingleArticleDetailActivity.class,
                SingleArticleDetailActivity.getIntent(mApp, "1004"));
        // No services have run yet, so the article fetch hasn't happened and there is nothing to
        // share.
        assertTrue(shadowOf(single).clickMenuItem(R.id.menu_item_share));
        assertNull(shadowOf(single).getNextStartedActivity());
    }

    @Test
    public void articleFromAPushIsFetchedThenShared() throws Exception {
        SingleArticleDetailActivity single = TestServer.open(SingleArticleDetailActivity.class,
                SingleArticleDetailActivity.getIntent(mApp, "1004"));
        // Runs the fetch service the screen started when it opened; without it the title never
        // arrives.
        TestServer.runStartedServices(mApp);
        idle(() -> "Tour Dates Added After Sell-Out".equals(shownTitle(single)));

        assertShares(single, "Tour Dates Added After Sell-Out http://www.mediahub.example/news/tour-dates-added-after-sell-out/1004 via ");
    }

    @Test
    public void photoOpensFullScreenFromTheArticle() throws Exception {
        syncTheFeed();
        SingleArticleDetailActivity single = TestServer.open(SingleArticleDetailActivity.class,
                SingleArticleDetailActivity.getIntent(mApp, ContentUris.withAppendedId(FEED, rowId("1005"))));
        idle(() -> shownTitle(single) != null);
        // Tapping the image starts the photo screen with the article's feed id; the test opens
        // that intent itself.
        single.findViewById(R.id.articleImageWrapper).performClick();
        Intent photo = shadowOf(single).getNextStartedActivity();
        assertEquals("1005", photo.getStringExtra("feed_id"));

        FullscreenPictureActivity picture = TestServer.open(FullscreenPictureActivity.class, photo);
        // The bar first shows, and a tap on the root hides it; sharing must still work with the
        // bar hidden.
        idle(() -> picture.getActionBar().isShowing());
        picture.findViewById(R.id.root).performClick();
        idle(() -> !picture.getActionBar().isShowing());
        assertShares(picture, "Festival Tickets Go On Sale Friday http://www.mediahub.example/news/festival-tickets-go-on-sale-friday/1005 via ");
    }

    @Test
    public void photoScreenStillOpensWhenTheImageFails() throws Exception {
        syncTheFeed();
        // Done after the sync so that the feed comes from the server, while the image load then
        // meets a refused port.
        TestServer.pointAt(mApp, TestServer.closedUrl());
        FullscreenPictureActivity picture = TestServer.open(FullscreenPictureActivity.class,
                FullscreenPictureActivity.getIntent(mApp, 120, 80, "1001"));
        // The bar is hidden until the screen's pre-draw step lets it show.
        assertFalse(picture.getActionBar().isShowing());
        // a device retries a cancelled frame at each vsync, so it asks the pre-draw listeners again
        final View decor = picture.getWindow().getDecorView();
        idle(() -> {
            // The photo screen shows its bar only after the pre-draw listeners run.
            decor.getViewTreeObserver().dispatchOnPreDraw();
            return picture.getActionBar().isShowing();
        });
    }

    @Test
    public void shareOffersInstagramTheDownloadedPicture() throws Exception {
        // Without the registered package, the share menu's chooser would offer no picture target.
        installInstagram();
        SingleArticleDetailActivity single = TestServer.open(SingleArticleDetailActivity.class,
                SingleArticleDetailActivity.getIntent(mApp, "1004"));
        // Fetches the pushed article so that the title and picture URL exist before sharing.
        TestServer.runStartedServices(mApp);
        idle(() -> shownTitle(single) != null);
        shadowOf(single).clickMenuItem(R.id.menu_item_share);
        // The chooser's main intent is the one it offers first; here it must be the in-app picture
        // share screen.
        Intent offered = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ShareToInstagramActivity.class.getName(), offered.getComponent().getClassName());

        Activity instagram = TestServer.open(ShareToInstagramActivity.class, offered);
        // Runs the picture download the share screen started; the send intent exists only
        // afterwards.
        TestServer.runStartedServices(mApp);
        Intent send = shadowOf(instagram).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(INSTAGRAM, send.getPackage());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file attached to the send intent must match the server's card.png byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/media/card.png")),
                Files.readAllBytes(Paths.get(picture.getPath())));
        assertTrue(instagram.isFinishing());
    }

    @Test
    public void sharedPictureKeepsItsTypeForEachApp() throws Exception {
        installInstagram();
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Share");
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(gallery, images);

        Intent picture = new Intent(Intent.ACTION_SEND).setType("image/png");
        picture.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/card.png"));
        // Passing the picture URL adds the image route; build returns the chooser whose main
        // intent goes to the gallery app.
        Intent chooser = new ShareCustom(mApp, picture, null).withInstagramImage(TestServer.url() + "/static/card.png").build();
        Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.gallery", offered.getPackage());
        assertEquals("image/png", offered.getType());
    }

    /**
     * A device throws when no activity takes an intent: here, when Instagram is gone.
     */
    @Test
    public void instagramShareSaysWhyItCannot() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws, as on a
        // device; the package is never installed here.
        shadowOf(mApp).checkActivities(true);
        String card = TestServer.url() + "/static/card.png";
        Activity instagram = TestServer.open(ShareToInstagramActivity.class, ShareToInstagramActivity.getInstance(mApp, mApp.getImageUrl(card)));
        TestServer.runStartedServices(mApp);
        // The download succeeds, the send fails for lack of a target, and the screen toasts why
        // and finishes.
        assertEquals(mApp.getString(R.string.instagram_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(instagram.isFinishing());

        // Second case: a refused port makes the download fail before any send is tried.
        TestServer.pointAt(mApp, TestServer.closedUrl());
        instagram = TestServer.open(ShareToInstagramActivity.class, ShareToInstagramActivity.getInstance(mApp, mApp.getImageUrl(card)));
        TestServer.runStartedServices(mApp);
        assertEquals(mApp.getString(R.string.unable_to_share_picture), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(instagram).getNextStartedActivity());
        assertTrue(instagram.isFinishing());
    }

    private void installInstagram() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = INSTAGRAM;
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        // Installing the package alone isn't enough; an activity with a matching filter is needed
        // for the send intent to resolve.
        pm.installPackage(info);
        ComponentName share = new ComponentName(INSTAGRAM, INSTAGRAM + ".Share");
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents used to start activities carry CATEGORY_DEFAULT, so the filter needs it
        // to match.
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        pm.addActivityIfNotPresent(share);
        pm.addIntentFilterForActivity(share, images);
    }

    private void syncTheFeed() throws Exception {
        // The intent is only queued; runStartedServices then handles it on this thread.
        mApp.startService(new Intent(mApp, RevoltSyncService.class).setAction(RevoltSyncService.SERVICE_ACTION_SYNC_THEFEED));
        TestServer.runStartedServices(mApp);
    }

    private long rowId(String feedId) {
        Cursor c = mApp.getContentResolver().query(FEED, new String[] { "_id" }, "Feed.feed_id=?", new String[] { feedId }, null);
        // Fails the test when the sync didn't store that feed id.
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * The title of the article page the user sees.
     */
    private static String shownTitle(android.support.v4.app.FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The pager marks only its current page as visible to the user, and a fragment without
            // a view has no title to read.
            if (f instanceof ArticleDetailFragment && f.getUserVisibleHint() && f.getView() != null) {
                CharSequence title = ((TextView) f.getView().findViewById(R.id.textViewTitle)).getText();
                // An empty title counts as null, so waiting on a non-null title waits until the
                // text is filled in.
                return title.length() > 0 ? title.toString() : null;
            }
        }
        return null;
    }

    private void assertShares(Activity activity, String text) {
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // Clicking share is expected to start a chooser, whose EXTRA_INTENT carries the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text + mApp.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Runs frames until done: images come from the server on Picasso's threads.
     */
    private static void idle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the main looper's clock by one 16 ms frame, so delayed posts and
            // animations advance as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The short sleep gives worker threads time to post their results.
            Thread.sleep(2);
        }
    }
}
