/*
 * Robolectric tests drive the settings screen and the main screen's menu, then check both what the
 * screen shows and what the app or TestServer recorded. Every test gets a fresh application from
 * TestServer.startApp in setUp, and tearDown closes the screens that TestServer.open started. Push
 * registration is checked from both sides: the app's stored id and opt-out flag, and the HTTP
 * status TestServer gives for that device's path. The NoPlayServices shadow is turned on for one
 * test only, through its Config, to make the app see a device without Play services.
 */
package tv.revolt.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.time.Duration;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.gcm.GCMHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings (J29) and sign out (J7), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsJobsTest {
    /**
     * Set anew before each test; the assertions read the registration id, the alerts opt-out and
     * the sign-in state from it.
     */
    private RevoltApplication mApp;

    @Before
    public void setUp() throws Exception {
        // The line after this swaps the AsyncTask executor for a direct call, so a click that
        // starts registration work finishes that work before performClick returns, with no looper
        // idling needed.
        mApp = TestServer.startApp();
        // registration tasks run to their end before the tap returns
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
    public void alertsOffUnregistersTheDeviceAndOnRegistersAgain() throws Exception {
        // Registering first gives the device an id the server knows, shown by the 200, so turning
        // alerts off has something to remove.
        GCMHelper.registerInBackground(mApp);
        final String id = mApp.getRegistrationId();
        assertEquals(200, TestServer.status("/push/devices/" + id));

        FragmentActivity settings = TestServer.open(SettingsActivity.class, null);
        Switch alerts = (Switch) settings.findViewById(R.id.switchAlerts);
        assertTrue(alerts.isChecked());
        alerts.performClick();
        // Polls the server until the old id answers 404, so the asserts below see the unregister
        // after it has finished.
        TestServer.idleUntil(() -> TestServer.status("/push/devices/" + id) == 404);
        assertTrue(mApp.hasOptedOutOfAlerts());
        // Opting out both records the choice and clears the stored registration id.
        assertEquals("", mApp.getRegistrationId());

        // A new screen is opened so that the switch's state is read back from the app, not left
        // over from the click above.
        settings = TestServer.open(SettingsActivity.class, null);
        alerts = (Switch) settings.findViewById(R.id.switchAlerts);
        assertFalse(alerts.isChecked());
        // Because of the direct executor set in setUp, registering again ends inside this click,
        // so no wait is needed; the new id must differ from the removed one and must answer 200.
        alerts.performClick();
        assertFalse(mApp.hasOptedOutOfAlerts());
        assertNotEquals(id, mApp.getRegistrationId());
        assertEquals(200, TestServer.status("/push/devices/" + mApp.getRegistrationId()));
    }

    /**
     * On a device without Play services the alerts switch shows off and can't be used; the user's
     * choice of alerts stays as it was.
     */
    @Test
    @Config(shadows = NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesAlertsShowOffAndStayChosen() throws Exception {
        FragmentActivity settings = TestServer.open(SettingsActivity.class, null);
        Switch alerts = (Switch) settings.findViewById(R.id.switchAlerts);
        assertFalse(alerts.isChecked());
        assertFalse(alerts.isEnabled());
        assertFalse(mApp.hasOptedOutOfAlerts());
    }

    /**
     * What a device without Play services answers: any code but success.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class NoPlayServices {
        /**
         * Replaces only this static method, and only in tests that name this shadow; the
         * instrumentedPackages setting is what lets Robolectric swap a method in the Play services
         * class.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            // One more than SUCCESS is a code that is not SUCCESS, which is all a check for
            // availability can see.
            return ConnectionResult.SUCCESS + 1;
        }
    }

    @Test
    public void tvProviderSwitchStaysOffWithTheGateClosed() throws Exception {
        FragmentActivity settings = TestServer.open(SettingsActivity.class, null);
        Switch tve = (Switch) settings.findViewById(R.id.switchTVE);
        tve.performClick();
        // Runs 3 s of looper time, so that anything the tap posted with a delay has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertFalse(tve.isChecked());
        assertFalse(mApp.getAccessEnablerClient().getIsAuthenticated());
        assertEquals(View.GONE, settings.findViewById(R.id.imageViewTVEMVPD).getVisibility());
    }

    @Test
    public void termsPrivacyAndAttributionPagesOpenFromSettings() throws Exception {
        final FragmentActivity settings = TestServer.open(SettingsActivity.class, null);
        // The two arrays pair up by index: clicking links[i] must load a page whose HTML contains
        // bodies[i].
        int[] links = {R.id.textViewTermsOfUse, R.id.textViewPrivacyPolicy};
        String[] bodies = {"<h1>Terms of Use</h1>", "<h1>Privacy Policy</h1>"};
        for (int i = 0; i < links.length; i++) {
            settings.findViewById(links[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final WebView page = (WebView) settings.findViewById(R.id.webView);
            // The page is loaded in the background, so the test waits until the WebView is shown,
            // then reads the HTML last passed to loadData.
            TestServer.idleUntil(() -> page.getVisibility() == View.VISIBLE);
            assertTrue(shadowOf(page).getLastLoadData().data.contains(bodies[i]));
            // Back leaves the page and shows the settings list again, so the next link in the loop
            // can be found and clicked.
            settings.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }

        settings.findViewById(R.id.textViewAttribution).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView notices = (ListView) settings.findViewById(R.id.list);
        // a header row, then one row a notice of the asset
        assertEquals(6, notices.getAdapter().getCount());
    }

    @Test
    public void feedbackOpensAnEmailToTheFeedbackAddress() throws Exception {
        FragmentActivity settings = TestServer.open(SettingsActivity.class, null);
        settings.findViewById(R.id.textViewSendFeedback).performClick();

        // The feedback link starts a chooser and not the email itself, so the email intent is read
        // from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The scheme-specific part is the intent data without its scheme, which must be exactly
        // the address string resource.
        assertEquals(mApp.getString(R.string.feedback_email), email.getData().getSchemeSpecificPart());
        assertEquals(mApp.getString(R.string.feedback_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void signOutFromTheMenuClearsTheToken() throws Exception {
        // Signs in first, because the logout item is shown only to a signed-in user.
        TestServer.signIn(mApp);
        FragmentActivity main = TestServer.open(MainActivity.class, null);
        assertTrue(logoutShown(main));
        // clickMenuItem returns whether the activity handled the item; the menu is then rebuilt to
        // check that logout is hidden.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout));
        assertFalse(logoutShown(main));

        assertFalse(mApp.isAuthenticated());
        // Sign-out removes the access token from the default shared preferences.
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).getString("oauth_access_token", null));
        // the user's id stays
        assertEquals("1", mApp.getAuthenticatedUserId());
    }

    /**
     * Builds a new menu on every call and runs the activity's create and prepare callbacks in the
     * order Android uses, so the result reflects the sign-in state at the time of the call.
     */
    private static boolean logoutShown(FragmentActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_logout).isVisible();
    }
}
