/*
 * Drives LoginActivity under Robolectric against TestServer through sign-in, sign-up and forgot
 * password, with every test starting from a fresh app and login screen built in setUp. Screens are
 * opened by clicking views and then idling the main looper so that posted fragment transactions
 * run. The test either hands a redirect URL straight to the WebView's client or posts the login
 * form itself over HttpURLConnection and passes on the Location it gets back. Server answers come
 * back on request threads, so tests wait with TestServer.idleUntil or with fixed idle loops before
 * they assert. The helpers share mApp, mController and mLogin, which setUp replaces.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.LoginErrorDialogFragment;
import tv.revolt.android.fragment.LoginPagerFragment;
import tv.revolt.android.fragment.LoginSelectFragment;
import tv.revolt.android.fragment.RevoltComplicatedAuthFragment;
import tv.revolt.android.fragment.RevoltComplicatedSignupFragment;
import tv.revolt.android.fragment.SignupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, sign-up and forgot password from LoginActivity against the stand-in server. The test
 * plays the login web page's part: it posts the form to the stand-in and hands the redirect to the
 * screen's WebViewClient (a WebView fetches nothing here).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LoginJobsTest {
    /**
     * Account the server accepts: signing in with it yields the user name "demo" and the welcome
     * toast checked below, and signing up with this e-mail is refused as already taken.
     */
    private static final String DEMO_EMAIL = "demo@revolt.test";
    private static final String DEMO_PASSWORD = "revolt-demo";

    /**
     * Set by TestServer.startApp and read for the authentication state, the user name and the
     * Authorization header.
     */
    private RevoltApplication mApp;
    /**
     * Kept so that tests can drive the login screen's lifecycle: pause and resume in returnResult,
     * and a full destroy when leaving early.
     */
    private ActivityController<LoginActivity> mController;
    private LoginActivity mLogin;

    /**
     * setup() runs the activity through create, start and resume.
     * leavingSignInBeforeTheAnswerIsSafe calls this again for each case to get a fresh activity,
     * so it must hold up to being called more than once in a test.
     */
    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        mController = Robolectric.buildActivity(LoginActivity.class, LoginActivity.getIntent(mApp, true)).setup();
        mLogin = mController.get();
    }

    @Test
    public void signInStoresTokenAndUser() throws Exception {
        RevoltComplicatedAuthFragment auth = openSignIn();
        // The URL the WebView last loaded supplies the login page's path and query. Posting the
        // form there returns the server's redirect, and the client must report it as handled
        // (true).
        String redirect = postLoginForm(shadowOf(webView(auth.getView())).getLastLoadedUrl(), DEMO_EMAIL, DEMO_PASSWORD);
        assertTrue(redirect(auth, redirect));
        idleUntilFinishing(mLogin);

        assertTrue(mApp.isAuthenticated());
        assertEquals("demo", mApp.getAuthenticatedUserName());
        assertEquals("Welcome Demo", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
        assertEquals(MainActivity.class.getName(), shadowOf(mLogin).getNextStartedActivity().getComponent().getClassName());
        // get() only opens the connection; getResponseCode sends the request, so a 200 proves that
        // the header the app stored holds a token the server accepts.
        assertEquals(200, get("/me", mApp.getAuthorizationHeader()).getResponseCode());
    }

    /**
     * A sign-in screen that reports a failed login: the user stays on the login screen.
     */
    @Test
    public void failedLoginReportKeepsTheLoginScreen() throws Exception {
        // The failure report is called directly, with no screen open, so only the activity's own
        // reaction is checked.
        mLogin.onRevoltLogin(false);
        assertFalse(mLogin.isFinishing());
        assertNull(shadowOf(mLogin).getNextStartedActivity());
        // RESULT_CANCELED is an Activity's result code until something sets another, so this shows
        // that no result was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mLogin).getResultCode());
    }

    /**
     * A token the server doesn't know: the user fetch fails.
     */
    @Test
    public void failedUserFetchClearsTheTokenAndShowsTheError() throws Exception {
        RevoltComplicatedAuthFragment auth = openSignIn();
        // The token arrives in the URL fragment, so the app goes on to fetch the user with it, and
        // the server refuses that fetch.
        redirect(auth, RevoltComplicatedAuthFragment.REDIRECT_URI + "#access_token=unknown&expires_in=3600");
        // The fetch answers on another thread, so one idle is not enough; the loop waits until the
        // dialog tagged "error_diag" has been added.
        TestServer.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLogin.getSupportFragmentManager().findFragmentByTag("error_diag") instanceof LoginErrorDialogFragment;
            }
        });
        assertFalse(mApp.isAuthenticated());
        assertFalse(mLogin.isFinishing());
    }

    /**
     * The user leaves before the sign-in answers, with the user or with an error.
     */
    @Test
    public void leavingSignInBeforeTheAnswerIsSafe() throws Exception {
        RevoltComplicatedAuthFragment auth = openSignIn();
        // This first sign-in only produces a real code redirect from the login page; setUp then
        // replaces mLogin, so each case below runs on its own new activity.
        String code = postLoginForm(shadowOf(webView(auth.getView())).getLastLoadedUrl(), DEMO_EMAIL, DEMO_PASSWORD);
        String[] redirects = {code, RevoltComplicatedAuthFragment.REDIRECT_URI + "#access_token=unknown&expires_in=3600"};
        for (String redirect : redirects) {
            setUp();
            auth = openSignIn();
            redirect(auth, redirect);
            // Back and a full destroy come straight after the redirect, so the answer arrives only
            // after the activity is gone; the test passes if nothing throws.
            mLogin.onBackPressed();
            mController.pause().stop().destroy();
            // each answer comes on a request thread and is handed to the main looper
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void accessDeniedLeavesTheSignInScreen() throws Exception {
        RevoltComplicatedAuthFragment auth = openSignIn();
        // An error on the redirect URI is still one the client handles (true), and it is not
        // treated as a page to load.
        assertTrue(redirect(auth, RevoltComplicatedAuthFragment.REDIRECT_URI + "?error=access_denied"));
        // One second of looper time lets the removal of the fragment and its animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(authScreen());
        // With the auth screen removed the action bar is hidden again.
        assertFalse(mLogin.getActionBar().isShowing());
        assertFalse(mApp.isAuthenticated());
    }

    /**
     * A denial that carries a description, or another error, leaves the screen as a plain denial
     * does.
     */
    @Test
    public void errorRedirectsWithMoreParametersLeaveTheSignInScreen() throws Exception {
        // One error comes in the query with an added description, the other in the URL fragment
        // after "#", so both places must be read for the error.
        String[] errors = {"?error=access_denied&error_description=The+user+denied+access", "#error=server_error"};
        for (String error : errors) {
            // Both passes use the same activity, so the first pass must have removed the auth
            // screen for the second to open it again.
            RevoltComplicatedAuthFragment auth = openSignIn();
            assertTrue(redirect(auth, RevoltComplicatedAuthFragment.REDIRECT_URI + error));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(authScreen());
            assertFalse(mApp.isAuthenticated());
        }
    }

    @Test
    public void backRemovesTheAuthScreenThenLeaves() throws Exception {
        openSignUp();
        // The first Back only pops the auth screen; the second, with nothing left to pop, finishes
        // the activity.
        mLogin.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(authScreen());
        assertFalse(mLogin.isFinishing());

        mLogin.onBackPressed();
        assertTrue(mLogin.isFinishing());
    }

    @Test
    public void signUpCreatesTheAccount() throws Exception {
        RevoltComplicatedSignupFragment signUp = openSignUp();
        // An e-mail ending in "@" is incomplete, so Save stays disabled even with every other
        // field filled.
        fillSignUp(signUp, "foo@");
        View save = signUp.getView().findViewById(R.id.buttonSave);
        assertFalse(save.isEnabled());

        type(signUp, R.id.editTextEmail, "newviewer@revolt.test");
        assertTrue(save.isEnabled());
        save.performClick();
        // Success takes the user from the sign-up screen to the sign-in screen: the second
        // container empties and the first holds the auth fragment.
        waitForAnswer((ViewGroup) save, "SUCCESS");
        assertTrue(authScreen() == null && mLogin.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder)
                instanceof RevoltComplicatedAuthFragment);
        // The new account is proved by signing in with it on the server's authorization path; a
        // code-grant redirect means the server accepted the credentials.
        assertTrue(postLoginForm(TestServer.url() + "/as/authorization.oauth2?response_type=code",
                "newviewer@revolt.test", "secret-pass").startsWith("revolt://code-grant?code="));
    }

    @Test
    public void signUpWithATakenEmailFailsAndAllowsARetry() throws Exception {
        RevoltComplicatedSignupFragment signUp = openSignUp();
        fillSignUp(signUp, DEMO_EMAIL);
        ViewGroup save = (ViewGroup) signUp.getView().findViewById(R.id.buttonSave);
        save.performClick();
        // A taken e-mail answers FAILED and leaves the sign-up screen in place, so the user can
        // change the fields and save again.
        waitForAnswer(save, "FAILED");
        assertTrue(authScreen() instanceof RevoltComplicatedSignupFragment);
    }

    @Test
    public void forgotPasswordReportsSuccess() throws Exception {
        ForgotPasswordActivity forgot = openForgotPassword();
        View submit = forgot.findViewById(R.id.buttonSave);
        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText("user@");
        // An e-mail with nothing after "@" keeps the submit button disabled.
        assertFalse(submit.isEnabled());

        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText(DEMO_EMAIL);
        submit.performClick();
        // The reset screen finishes itself once the server has answered, so the test waits for
        // that before reading its result.
        idleUntilFinishing(forgot);

        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        // Passing the OK result back makes the login screen show the success toast and leaves no
        // "frag_error" dialog.
        returnResult(forgot);
        assertEquals(mLogin.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        assertNull(resetFailedDialog());
    }

    /**
     * An e-mail the server doesn't know: the login screen tells the user once; a plain Back doesn't.
     */
    @Test
    public void forgotPasswordForAnUnknownEmailShowsTheDialog() throws Exception {
        ForgotPasswordActivity forgot = openForgotPassword();
        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText("nobody@revolt.test");
        forgot.findViewById(R.id.buttonSave).performClick();
        idleUntilFinishing(forgot);
        returnResult(forgot);

        // The failure path shows a dialog in place of any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) resetFailedDialog().getDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals(mLogin.getString(R.string.forgotpassword_dialog_title), shown.getTitle().toString());
        assertEquals(mLogin.getString(R.string.forgotpassword_dialog_message), shown.getMessage().toString());
        assertEquals(mLogin.getString(R.string.forgotpassword_dialog_okay), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second reset opened in the same login screen and left with Back, without submitting,
        // must not bring the dialog back.
        forgot = openForgotPassword();
        forgot.onBackPressed();
        returnResult(forgot);
        assertNull(resetFailedDialog());
    }

    /**
     * The user leaves the screen before the reset answers, with success or failure.
     */
    @Test
    public void leavingForgotPasswordBeforeTheAnswerIsSafe() throws Exception {
        String[] emails = {DEMO_EMAIL, "nobody@revolt.test"};
        for (String email : emails) {
            // Each pass opens the reset screen from the current login screen, submits and leaves
            // it at once, so the answer comes after it is destroyed.
            ActivityController<ForgotPasswordActivity> forgot = startForgotPassword();
            ((EditText) forgot.get().findViewById(R.id.editTextEmail)).setText(email);
            forgot.get().findViewById(R.id.buttonSave).performClick();
            forgot.get().onBackPressed();
            forgot.pause().stop().destroy();
            // the answer comes on a request thread and is handed to the main looper
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Taps the Sign In tab, then the e-mail row.
     */
    private RevoltComplicatedAuthFragment openSignIn() {
        // The Sign In tab moves the pager to the LoginSelectFragment page, and its e-mail row puts
        // the auth screen into the second container; each idle runs the transaction that the click
        // before it posted.
        mLogin.findViewById(R.id.textViewSignIn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page(LoginSelectFragment.class).getView().findViewById(R.id.textViewEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RevoltComplicatedAuthFragment) authScreen();
    }

    private RevoltComplicatedSignupFragment openSignUp() {
        // No tab is tapped, so this depends on the SignupFragment page being among the pager's
        // child fragments right after setUp.
        page(SignupFragment.class).getView().findViewById(R.id.textViewEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (RevoltComplicatedSignupFragment) authScreen();
    }

    /**
     * Follows the login page's forgot-password link, as the sign-in screen's WebView would.
     */
    private ForgotPasswordActivity openForgotPassword() throws Exception {
        // Returns the resumed ForgotPasswordActivity; its request stays queued on the login screen
        // for returnResult.
        return startForgotPassword().get();
    }

    private ActivityController<ForgotPasswordActivity> startForgotPassword() throws Exception {
        // The forgot-password URL must be intercepted by the WebView's client, which starts the
        // reset screen for a result. peek leaves that request queued, so returnResult can take it
        // later.
        assertTrue(redirect(openSignIn(), TestServer.url() + "/as/forgot-password"));
        ShadowActivity.IntentForResult started = shadowOf(mLogin).peekNextStartedActivityForResult();
        assertEquals(RevoltComplicatedAuthFragment.REQUEST_RESET_PASSWORD, started.requestCode);
        // The reset screen is built from the intent the app started and run to resumed, as it
        // would be on a device.
        return Robolectric.buildActivity(ForgotPasswordActivity.class, started.intent).setup();
    }

    /**
     * The login screen gets the result while paused behind the finished screen, then resumes.
     */
    private void returnResult(Activity finished) {
        // This takes the request queued by startForgotPassword and so needs it; the login screen
        // is paused before the result is delivered and resumed after, as on a device, with no
        // result data.
        Intent request = shadowOf(mLogin).getNextStartedActivityForResult().intent;
        mController.pause();
        shadowOf(mLogin).receiveResult(request, shadowOf(finished).getResultCode(), null);
        mController.resume();
        // Idling runs what the result posted, such as the toast or the error dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment resetFailedDialog() {
        // Null when no reset error dialog has been added.
        return (DialogFragment) mLogin.getSupportFragmentManager().findFragmentByTag("frag_error");
    }

    private Fragment authScreen() {
        // The second container holds the sign-in or sign-up screen and is empty, giving null, when
        // none is open.
        return mLogin.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder_2);
    }

    private Fragment page(Class<? extends Fragment> type) {
        // Pages live in the pager's child fragment manager, not the activity's, so they are
        // searched there by type; the first match is returned.
        LoginPagerFragment pager = (LoginPagerFragment) mLogin.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Types the fields and picks the date of birth in the date picker.
     */
    private void fillSignUp(RevoltComplicatedSignupFragment signUp, String email) {
        type(signUp, R.id.editTextFirstname, "Nina");
        type(signUp, R.id.editTextLastname, "Park");
        // The username is the e-mail with every non-word character removed, so "foo@" gives "foo".
        type(signUp, R.id.editTextUsername, email.replaceAll("\\W", ""));
        type(signUp, R.id.editTextEmail, email);
        type(signUp, R.id.editTextPassword, "secret-pass");
        type(signUp, R.id.editTextPasswordConfirm, "secret-pass");
        // Tapping the date of birth field opens a DatePickerDialog; the idle lets it show so that
        // it is the latest dialog, and the idle after confirming runs its listener.
        signUp.getView().findViewById(R.id.editTextDOB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1995, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    private static WebView webView(View view) {
        // Depth-first: a view's children are searched before the view itself, and a view that is
        // not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /**
     * The WebView asks its client before it follows a link or a redirect.
     */
    private static boolean redirect(Fragment fragment, String url) {
        WebView webView = webView(fragment.getView());
        // Calls the client's shouldOverrideUrlLoading directly, as a WebView would before it
        // follows a URL; the result says whether the client took it. The fragment's view must
        // contain a WebView.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Posts the login form to the stand-in, on the path and query of the page the app loaded, and
     * returns the redirect.
     */
    private static String postLoginForm(String pageUrl, String email, String password) throws Exception {
        Uri page = Uri.parse(pageUrl);
        // Only the path and query of the loaded page are kept and put on TestServer.url(), so the
        // host the app loaded does not matter.
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + page.getEncodedPath() + "?"
                + page.getEncodedQuery()).openConnection();
        // Redirects are not followed, so the 302 and its Location can be read; that location may
        // use the app's own scheme, which cannot be fetched.
        c.setInstanceFollowRedirects(false);
        // setDoOutput makes the request a POST with the form as its body, URL-encoded so that, for
        // example, "@" is sent as "%40".
        c.setDoOutput(true);
        c.getOutputStream().write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static HttpURLConnection get(String path, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
        // trim removes any spaces around the stored header value before it is sent.
        c.setRequestProperty("Authorization", authorization.trim());
        return c;
    }

    /**
     * A ProgressButton is enabled again when its request has answered; its label shows the answer
     * once its animations (and the 2.5 s wait after a sign-up) are over.
     */
    private static void waitForAnswer(final View button, String label) throws Exception {
        // The button is enabled again once its request has answered, and that answer comes from
        // another thread, so the wait checks it in a loop.
        TestServer.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled();
            }
        });
        // 2500 ms of looper time covers the animations and the wait after a sign-up, so the label
        // is final when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The label is read from the button's second child, index 1.
        assertEquals(label, ((TextView) ((ViewGroup) button).getChildAt(1)).getText().toString());
    }

    private static void idleUntilFinishing(final Activity activity) throws Exception {
        // Returns once the activity has called finish, which it does after the server's answer is
        // handled.
        TestServer.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
