/*
 * Taps the left drawer's items in MainActivity and checks which screen each one opens and how the
 * drawer and action bar behave. setUp builds its own controller for MainActivity, left open on the
 * first launch. The tests need that controller to recreate the screen and to hand back results.
 * tap and tapAcrossRecreation open the drawer when it is closed, click an item and draw frames
 * until the drawer has slid shut. returnResult replays the lifecycle a device runs when a screen
 * returns a result.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.SearchActivity;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.FeedSocialListFragment;
import tv.revolt.android.fragment.OnTVFragment;
import tv.revolt.android.fragment.RMCWebViewFragment;
import tv.revolt.android.fragment.TheFeedListFragment;
import tv.revolt.android.fragment.UGCLandingFragment;
import tv.revolt.android.fragment.VideoGalleryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: the user taps the items of the left drawer in MainActivity, as on the first launch, when
 * the drawer opens by itself.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DrawerNavigationTest {
    private RevoltApplication mApp;
    private ActivityController<MainActivity> mController;
    /**
     * Swapped for a new instance by tapAcrossRecreation, so helpers must always read this field
     * rather than keep a copy.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        // Own controller rather than TestServer.open, because the tests recreate the screen and
        // feed it results through it.
        mController = Robolectric.buildActivity(MainActivity.class,
                MainActivity.getIntent(mApp, mApp.getString(R.string.title_the_feed))).setup();
        mMain = mController.get();
        // Lets posted work run, including whatever opens the drawer on the first launch.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMain.isDrawerOpen());
    }

    /**
     * Ends the screen, so that no load it has running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        // Ends whichever instance is current, including one rebuilt by tapAcrossRecreation.
        mController.pause().stop().destroy();
    }

    @Test
    public void eachItemOpensItsScreenAndClosesTheDrawer() throws Exception {
        assertScreen(R.id.textViewVOD, VideoGalleryFragment.class);
        assertScreen(R.id.textViewSocial, FeedSocialListFragment.class);
        assertScreen(R.id.textViewOnTV, OnTVFragment.class);
        assertScreen(R.id.textViewRMC, RMCWebViewFragment.class);
        // Coming back to The Feed last also checks that the fragment swap works in both
        // directions.
        assertScreen(R.id.textViewTheFeed, TheFeedListFragment.class);

        tap(R.id.textViewSearch);
        // Search starts its own activity instead of replacing the content fragment.
        assertEquals(SearchActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selfieWaitsForTheAppSignIn() throws Exception {
        tap(R.id.textViewSelfie);
        IntentForResult login = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The request code must be 1185, and guest sign-in must be turned off.
        assertEquals(1185, login.requestCode);
        assertFalse(login.intent.getBooleanExtra("allow_guest_login", true));
        returnResult(login, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in leaves the content as it was.
        assertTrue(content() instanceof TheFeedListFragment);

        tap(R.id.textViewSelfie);
        login = shadowOf(mMain).getNextStartedActivityForResult();
        // Stored before the OK result arrives, so the app counts as signed in when the result is
        // handled.
        mApp.setAccessToken("token", 3600, "refresh");
        returnResult(login, Activity.RESULT_OK, null);
        assertTrue(content() instanceof UGCLandingFragment);
    }

    @Test
    public void watchLiveStaysBehindTheProviderGate() throws Exception {
        tap(R.id.textViewWatchNow);
        IntentForResult auth = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(1184, auth.requestCode);

        // Built from the intent MainActivity sent; it finishes by itself with a cancel.
        WatchNowAuthActivity gate = Robolectric.buildActivity(WatchNowAuthActivity.class, auth.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gate).getResultCode());
        returnResult(auth, Activity.RESULT_CANCELED, null);
        // After the cancel, the video panel stays hidden and no video fragment is added.
        assertEquals(View.GONE, mMain.findViewById(R.id.draggable_view).getVisibility());
        assertNull(mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder_video));
    }

    /**
     * The screen is recreated while the drawer closes on a tap, as on a rotation: the choice comes
     * back from the saved state, through a Parcel as on a device, and keeps its own path.
     */
    @Test
    public void choiceRestoredAfterRecreationKeepsItsPath() throws Exception {
        // The drawer is tapped and the screen is recreated before the drawer closes; the chosen
        // path must still run.
        tapAcrossRecreation(R.id.textViewSelfie);
        assertEquals(LoginActivity.class.getName(), shadowOf(mMain).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(content() instanceof TheFeedListFragment);

        tapAcrossRecreation(R.id.textViewWatchNow);
        assertEquals(WatchNowAuthActivity.class.getName(), shadowOf(mMain).getNextStartedActivityForResult().intent.getComponent().getClassName());

        tapAcrossRecreation(R.id.textViewSearch);
        assertEquals(SearchActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(content() instanceof TheFeedListFragment);
    }

    /**
     * The bar lies over MainActivity's content. Where no picture is meant to lie under it, the
     * content starts below it on an opaque bar; The Feed's transparent bar stays on its own screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contentStartsBelowTheOverlayBar() throws Exception {
        // The Feed's bar starts fully transparent; alpha is 0 to 255.
        assertEquals(0, mMain.getCurrentActionBarAlpha());
        assertBelowTheBar(mMain.findViewById(R.id.textViewSearch));
        Activity settings = TestServer.open(SettingsActivity.class, null);
        // The system action bar container's private background drawable is read by reflection; 255
        // means a fully opaque bar.
        assertEquals(255, ((Drawable) ReflectionHelpers.getField(settings.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android")), "mBackground")).getAlpha());

        tap(R.id.textViewOnTV);
        assertBelowTheBar(mMain.findViewById(R.id.textViewAirDate));
        assertEquals(255, mMain.getCurrentActionBarAlpha());

        tap(R.id.textViewSocial);
        final ListView social = (ListView) mMain.findViewById(R.id.listView);
        // The social list loads through services, so each pass runs them before checking for more
        // than one row.
        TestServer.idleUntil(() -> {
            TestServer.runStartedServices(mApp);
            return social.getChildCount() > 1;
        });
        assertBelowTheBar(social.getChildAt(0));
        assertEquals(255, mMain.getCurrentActionBarAlpha());

        tap(R.id.textViewRMC);
        assertBelowTheBar(mMain.findViewById(R.id.webView));
        assertEquals(255, mMain.getCurrentActionBarAlpha());
        // Closes the settings screen opened through TestServer.open.
        TestServer.closeScreens();
    }

    private void assertBelowTheBar(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A zero bar height would make the position check pass for any view.
        assertTrue(mMain.getActionBar().getHeight() > 0);
        // The view's top in window coordinates must be at or below the bar's bottom.
        assertTrue(location[1] >= mMain.getActionBar().getHeight());
    }

    private void assertScreen(int item, Class<? extends Fragment> screen) {
        tap(item);
        assertEquals(screen, content().getClass());
        // The item of the screen now shown is disabled.
        assertFalse(mMain.findViewById(item).isEnabled());
    }

    private Fragment content() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    /**
     * Opens the drawer with the home button when closed, taps the item, and lets the drawer close.
     */
    private void tap(int item) {
        if (!mMain.isDrawerOpen()) {
            // The home button toggles the drawer; frames let it slide open before the item is
            // clicked.
            shadowOf(mMain).clickMenuItem(android.R.id.home);
            frames();
        }
        mMain.findViewById(item).performClick();
        frames();
        assertFalse(mMain.isDrawerOpen());
    }

    private void tapAcrossRecreation(int item) {
        if (!mMain.isDrawerOpen()) {
            shadowOf(mMain).clickMenuItem(android.R.id.home);
            frames();
        }
        mMain.findViewById(item).performClick();
        // The state is saved right after the click, while the drawer is still closing and the
        // choice is still pending.
        Bundle saved = new Bundle();
        mController.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Marshalled to bytes and read back, so only what survives parcelling reaches the new
        // screen.
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end; it must go back to 0 before reading.
        parcel.setDataPosition(0);
        // The test's class loader lets the bundle's app classes be rebuilt.
        saved = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        mController.pause().stop().destroy();
        // Same intent, with the saved bundle passed to creation as on a rotation.
        mController = Robolectric.buildActivity(MainActivity.class, mMain.getIntent()).setup(saved);
        mMain = mController.get();
        if (mMain.isDrawerOpen()) {
            // A restored drawer may come back open; back closes it so that the pending choice
            // runs.
            mMain.onBackPressed();
        }
        frames();
        assertFalse(mMain.isDrawerOpen());
    }

    /**
     * The other screen runs while MainActivity is stopped; its result arrives before the resume.
     */
    private void returnResult(IntentForResult request, int resultCode, Intent data) {
        // Restart follows stop as when a screen comes back to the front.
        mController.pause().stop().restart();
        // The result is delivered before resume, as on a device.
        shadowOf(mMain).receiveResult(request.intent, resultCode, data);
        mController.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draws frames for 640 ms, as the display would, so that the drawer's slide runs.
     */
    private void frames() {
        View decor = mMain.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the decor must already have a non-zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms each give the 640 ms.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing each frame runs the drawer's slide, which advances as it is drawn.
            decor.draw(canvas);
        }
    }
}
