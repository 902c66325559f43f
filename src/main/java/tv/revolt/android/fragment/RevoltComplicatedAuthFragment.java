/*
 * Signs a user in through an OAuth authorization page shown in a WebView, then loads the user's
 * profile. getOathInstance stores the login provider in the arguments, onCreate reads it back, and
 * onCreateView builds the WebView and calls loadLoginPage, which picks the adapter id for that
 * provider. The WebViewClient catches the redirect to REDIRECT_URI: an access token goes straight
 * to setSuccessfulAccessToken, while a code is first traded for tokens through the Revolt client.
 * setSuccessfulAccessToken then requests the profile with this fragment as the Callback<Me>, so
 * success notifies a LoginListener and failure clears the token and reloads the login page.
 */
package tv.revolt.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.RevoltClient;
import tv.revolt.android.activity.ForgotPasswordActivity;
import tv.revolt.android.model.Me;
import tv.revolt.android.model.RefreshResponse;
import tv.revolt.android.util.CustomFont;
import tv.revolt.android.util.LogWrap;

public class RevoltComplicatedAuthFragment extends AnimatedAuthFragment implements View.OnClickListener,
        Callback<Me> {

    private static final String TAG_ERROR_DIAG = "error_diag";

    public static final int REQUEST_RESET_PASSWORD = 1001;

    private static final String ARG_OATH = "oath";
    private static final String ARG_PROVIDER = "provider";
    private static final String ARG_ACCESS_TOKEN = "access_token";


    private static final String AUTHORIZE_URL_PROD_BASE = "https://auth.videoportal.example:9031";
    private static final String AUTHORIZE_URL_DEV_BASE = "https://devauth.videoportal.example:9031";

    /**
     * Built once, when the class loads, so the production or dev host is fixed for the life of the
     * process. The three %s slots are filled in order with client id, response type and adapter id
     * by loadLoginPage.
     */
    private static final String AUTHORIZE_URL =
            (RevoltApplication.getInstance().isProductionAPI() ? AUTHORIZE_URL_PROD_BASE : AUTHORIZE_URL_DEV_BASE)
                    + "/as/authorization.oauth2?client_id=%s&response_type=%s&redirect_uri="
                    + RevoltComplicatedAuthFragment.REDIRECT_URI
                    + "&pfidpadapterid=%s";

    private static final String CODE_URL = RevoltApplication.API_URL
            + "/auth?code=%s&redirect_uri="
            + RevoltComplicatedAuthFragment.REDIRECT_URI;
    private static final String QUERY_CODE = "code";
    private static final String QUERY_ACCESS_TOKEN = "access_token";
    public static final String OATH_IMPL_CLIENT_ID = "imp_oa_client";
    public static final String OATH_EXPL_CLIENT_ID = "exp_oa_client";
    public static final String REDIRECT_URI = "revolt://code-grant";
    /**
     * With this false, loadLoginPage asks for response_type "code" with the explicit client id, so
     * the redirect normally carries a code that must be exchanged, not a token.
     */
    private static final boolean OATH_METHOD_USE_IMPLCIT = false;

    private ProgressBar mProgressBar;
    private WebView mWebViewLogin;
    private LoginProvider mLoginProvider = LoginProvider.Manual;
    /**
     * Set by loadLoginPage; onPageFinished compares each finished URL against it to decide when to
     * reveal the WebView.
     */
    private String mCurrentAuthUrl;
    /**
     * Runs the delayed redraws posted by forceWebViewRedraw; onPause drops anything still pending.
     */
    private Handler mHandler = new Handler();

    /**
     * When this stays null, success casts the hosting activity to LoginListener, so that activity
     * must then implement the interface.
     */
    private LoginListener mLoginListener = null;

    public static RevoltComplicatedAuthFragment getOathInstance(LoginProvider provider) {
        RevoltComplicatedAuthFragment frag = new RevoltComplicatedAuthFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OATH, true);
        args.putSerializable(ARG_PROVIDER, provider);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the provider keeps its Manual default.
            mLoginProvider = (LoginProvider) getArguments().getSerializable(ARG_PROVIDER);
        }
    }

    public void setLoginListener(LoginListener listener) {
        this.mLoginListener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_login_webview, container, false);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // The WebView is created in code and starts hidden, so the progress bar shows until the
        // login page has finished loading.
        mWebViewLogin = new WebView(getActivity(), null, android.R.attr.webViewStyle);
        mWebViewLogin.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebViewLogin.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Margins are in pixels: with a bottom padding of 100, the top margin is 50 on KitKat and
        // later, and the Manual provider adds 40 more for 90, plus a left margin of 40.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.topMargin = v.getPaddingBottom() / 2;
        }
        if (mLoginProvider == LoginProvider.Manual) {
            params.topMargin += 40;
            params.leftMargin += 40;
        }
        // Index 1 puts the WebView second among the layout's children, which sets its drawing
        // order against the other children.
        v.addView(mWebViewLogin, 1, params);
        startEnterAnimation(v);
        mWebViewLogin.getSettings().setJavaScriptEnabled(true);
        mWebViewLogin.getSettings().setUseWideViewPort(true);
        // Only has an effect on API 18 and below.
        disableWebViewPasswords();

        mWebViewLogin.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogWrap.l(url);
                // When a page on the authorization host starts loading, the WebView is hidden
                // again behind the spinner, so intermediate pages are never shown.
                if (url.contains("auth.videoportal.example")) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mWebViewLogin.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogWrap.l(url);
                // Only the login page itself or a URL containing "authorization.ping" reveals the
                // WebView; other finished pages leave the spinner up.
                if (url.equalsIgnoreCase(mCurrentAuthUrl) || url.contains("authorization.ping")) {
                    mProgressBar.setVisibility(View.GONE);
                    mWebViewLogin.setVisibility(View.VISIBLE);
                }
                // Runs after every finished page, invalidating the WebView one second later.
                forceWebViewRedraw();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogWrap.l("url: " + url);
                // Returning true stops the WebView from loading the URL itself; only the final
                // else branch lets it load.
                boolean shouldOverride = true;
                if (url.contains("forgot-password")) {
                    Intent launchIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
                    // Started through the activity, so request code 1001 comes back to the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(launchIntent, REQUEST_RESET_PASSWORD);
                } else if (url.startsWith(REDIRECT_URI)
                        && !url.equalsIgnoreCase(REDIRECT_URI + "#error=access_denied")
                        && !url.equalsIgnoreCase(REDIRECT_URI + "?error=access_denied")) {
                    // Treat the fragment as a query so its parameters can be read
                    Uri resultUri = Uri.parse(url.replace("grant#", "grant?"));
                    String accessToken = resultUri.getQueryParameter(QUERY_ACCESS_TOKEN);
                    String code = resultUri.getQueryParameter(QUERY_CODE);
                    // An access token takes precedence over a code. With neither parameter
                    // present, such as an error with a description or another error code, the
                    // redirect leaves this screen as a cancel does.
                    if (accessToken != null) {
                        int expires = 0;
                        try {
                            // If expires_in is missing, parseInt(null) throws
                            // NumberFormatException and expires stays 0.
                            expires = Integer.parseInt(resultUri.getQueryParameter("expires_in"));
                        } catch (NumberFormatException e) {

                        }
                        setSuccessfulAccessToken(accessToken, expires, null);
                    } else if (code != null) {
                        // Asynchronous exchange; on failure the spinner is hidden and the login
                        // page shown again, and the stored token is left as it was.
                        RevoltApplication.getInstance().getRevoltClient().getRefreshTokenFromCodeGrant(code, new Callback<RefreshResponse>() {
                            @Override
                            public void success(RefreshResponse result, Response response) {
                                setSuccessfulAccessToken(result.getAccessToken(), result.getExpiresIn(), result.getRefreshToken());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                mProgressBar.setVisibility(View.GONE);
                                mWebViewLogin.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        // Clears any stored token with expiry -1 before leaving the screen.
                        RevoltApplication.getInstance().setAccessToken(null, -1, null);
                        startExitAnimation();
                    }

                } else if (url.equalsIgnoreCase(AUTHORIZE_URL_PROD_BASE + "/")
                        || url.equalsIgnoreCase(AUTHORIZE_URL_DEV_BASE + "/")
                        || url.equalsIgnoreCase(REDIRECT_URI + "#error=access_denied")
                        || url.equalsIgnoreCase(REDIRECT_URI + "?error=access_denied")) {
                    RevoltApplication.getInstance().setAccessToken(null, -1,null);
                    startExitAnimation();
                } else {
                    // WebViewClient's default returns false, so any other URL loads normally
                    // inside the WebView.
                    shouldOverride = super.shouldOverrideUrlLoading(view, url);
                }
                return shouldOverride;
            }
        });

        loadLoginPage();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes a pending redraw so it does not run while the fragment is paused.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void forceWebViewRedraw() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mWebViewLogin.invalidate();
            }
        }, 1000);
    }

    /**
     * Example: for Manual this formats client id "exp_oa_client", response type "code" and adapter
     * id "ManualLogin". Locale.US keeps the formatting independent of the device locale.
     */
    private void loadLoginPage() {
        String clientId = (OATH_METHOD_USE_IMPLCIT ? OATH_IMPL_CLIENT_ID : OATH_EXPL_CLIENT_ID);
        String responseType = (OATH_METHOD_USE_IMPLCIT ? "token" : "code");
        switch (mLoginProvider) {
            case Facebook:
                mCurrentAuthUrl = String.format(Locale.US, AUTHORIZE_URL, clientId, responseType, "Fcbk");
                break;
            case Twitter:
                mCurrentAuthUrl = String.format(Locale.US, AUTHORIZE_URL, clientId, responseType, "Twtr");
                break;
            case LinkedIn:
                mCurrentAuthUrl = String.format(Locale.US, AUTHORIZE_URL, clientId, responseType, "Lnk");
                break;
            case Manual:
            default:
                mCurrentAuthUrl = String.format(Locale.US, AUTHORIZE_URL, clientId, responseType, "ManualLogin");
                break;
        }
        LogWrap.l("authorize_url: " + mCurrentAuthUrl);
        mWebViewLogin.loadUrl(mCurrentAuthUrl);
    }

    private void disableWebViewPasswords() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebViewLogin.getSettings().setSavePassword(false);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void failure(RetrofitError error) {
        // Callback for the profile request made in setSuccessfulAccessToken.
        LogWrap.l("Failure", error.getLocalizedMessage());
        mProgressBar.setVisibility(View.GONE);

        // The stored token is cleared here with expiry 0, whereas the cancel paths above use -1.
        RevoltApplication.getInstance().setAccessToken(null, 0, null);
        // After the user has left the screen, there is nothing left to show.
        if (getActivity() == null) {
            return;
        }
        // Reloading shows a fresh login page behind the error dialog, so the user can retry.
        loadLoginPage();
        LoginErrorDialogFragment frag = new LoginErrorDialogFragment();
        frag.show(getFragmentManager(), TAG_ERROR_DIAG);
    }

    private void startSocialSignup(RetrofitError error) {
        if (error.getResponse() != null) {
            Me result = (Me) error.getBodyAs(Me.class);
            LogWrap.l("Code " + error.getResponse().getStatus());
            LogWrap.l("firstname: " + result.getExtra().getFirstName(), "network " + result.getExtra().getNetwork());
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_placeholder, RevoltComplicatedSignupFragment.getInstance(result), "frag_signup")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void success(Me result, Response response) {
        LogWrap.l("success.");
        mProgressBar.setVisibility(View.GONE);
        // The user is stored before the activity check, so the session is kept even if the
        // fragment has already detached.
        RevoltApplication.getInstance().setAuthenticatedUser(result);
        if (getActivity() == null) {
            return;
        }
        // The greeting reads the first name back from the user stored just above.
        Toast.makeText(getActivity(), "Welcome " + RevoltApplication.getInstance().getAuthenticatedUserFirstName(), Toast.LENGTH_SHORT).show();
        if (mLoginListener != null) {
            mLoginListener.onRevoltLogin(true);
        } else {
            ((LoginListener) getActivity()).onRevoltLogin(true);
        }
    }

    public interface LoginListener {
        public void onRevoltLogin(boolean newSession);
    }

    @Override
    protected void configureActionbar() {
        // Requires the hosting activity to have an action bar; the custom font span covers the
        // whole title.
        getActivity().getActionBar().show();
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        SpannableString contentTitle = new SpannableString(getString(R.string.sign_in));
        contentTitle.setSpan(new CustomFont(getActivity()), 0, contentTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getActivity().getActionBar().setTitle(contentTitle);
    }

    public enum LoginProvider {
        Manual, Facebook, Twitter, LinkedIn
    }

    /**
     * Stores the tokens first, then requests the profile with this fragment as callback, so
     * success or failure above completes the login.
     */
    protected void setSuccessfulAccessToken(String accessToken, int expires, String refreshToken) {
        RevoltApplication.getInstance().setAccessToken(accessToken, expires, refreshToken);
        RevoltClient.Revolt revolt = RevoltApplication.getInstance().getRevoltClient();
        revolt.getUserInformation(this);
    }
}
