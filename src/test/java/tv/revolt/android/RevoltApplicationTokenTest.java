/*
 * Each test gets an app from TestServer.startApp and drives RevoltApplication's token methods. The
 * shared helper refreshed forces a refresh through getAccessToken and waits until the listener has
 * run. Asynchronous results are awaited with TestServer.idleUntil polling a Callable. The sign-in
 * form and authorized requests go straight to TestServer.url over HttpURLConnection.
 */
package tv.revolt.android;

import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tv.revolt.android.model.RefreshResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The token rules of RevoltApplication against the stand-in server, and image URLs following
 * API_URL.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RevoltApplicationTokenTest {
    private RevoltApplication mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
    }

    @Test
    public void expiryDecidesWhetherTheTokenNeedsRefresh() {
        mApp.setAccessToken("token", 3600, "refresh");
        assertFalse(mApp.accessTokenNeedsRefresh());
        // 3600 seconds become an absolute time in milliseconds. The 10000 ms of slack allows for
        // time passing between the two calls.
        assertTrue(mApp.getAccessTokenExpiration() > System.currentTimeMillis() + 3590000L);

        // An expires_in of 0 makes the token due for refresh at once, while the app still counts
        // as signed in.
        mApp.setAccessToken("token", 0, "refresh");
        assertTrue(mApp.accessTokenNeedsRefresh());
        assertTrue(mApp.isAuthenticated());
    }

    @Test
    public void expiredTokenIsRefreshedByTheServer() throws Exception {
        final AtomicReference<RefreshResponse> grant = new AtomicReference<RefreshResponse>();
        mApp.getRevoltClient().getRefreshTokenFromCodeGrant(signInCode(), new Callback<RefreshResponse>() {
            @Override
            public void success(RefreshResponse result, Response response) {
                grant.set(result);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        TestServer.idleUntil(isSet(grant));
        // Stored as already due, so refreshed() has to perform a real refresh with the granted
        // refresh token.
        mApp.setAccessToken(grant.get().getAccessToken(), 0, grant.get().getRefreshToken());

        AtomicReference<String> token = refreshed();
        // A refresh must rotate both tokens, and the new access token must then be accepted by
        // /me.
        assertNotEquals(grant.get().getAccessToken(), token.get());
        assertNotEquals(grant.get().getRefreshToken(), mApp.getRefreshToken());
        assertFalse(mApp.accessTokenNeedsRefresh());
        assertEquals(200, get("/me", mApp.getAuthorizationHeader()).getResponseCode());
    }

    @Test
    public void failedRefreshAndSignOutClearTheToken() throws Exception {
        // The server does not know these tokens, so the refresh fails. The listener must get null
        // and the app must sign out.
        mApp.setAccessToken("unknown", 0, "unknown");
        assertNull(refreshed().get());
        assertFalse(mApp.isAuthenticated());

        mApp.setAccessToken("token", 3600, "refresh");
        // Null tokens with -1 act as sign-out, and the stored access token must go from the
        // default shared preferences too.
        mApp.setAccessToken(null, -1, null);
        assertFalse(mApp.isAuthenticated());
        assertNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString("oauth_access_token", null));
    }

    /**
     * A fresh install: no token, and the expiry defaults to now.
     */
    @Test
    public void refreshWithNoTokenGivesNoToken() throws Exception {
        assertTrue(mApp.accessTokenNeedsRefresh());
        // With no refresh token the listener still runs, and it gets null.
        assertNull(refreshed().get());
        assertFalse(mApp.isAuthenticated());
    }

    @Test
    public void refreshKeepsTheSignedInUsersFirstName() throws Exception {
        TestServer.signIn(mApp);
        assertEquals("Demo", mApp.getAuthenticatedUserFirstName());
        // Stores the current tokens again as due, so only the refresh can change them. The first
        // name must survive that.
        mApp.setAccessToken(mApp.getAccessToken(false, null), 0, mApp.getRefreshToken());
        assertNotNull(refreshed().get());
        assertEquals("Demo", mApp.getAuthenticatedUserFirstName());
    }

    @Test
    public void imageUrlsFollowApiUrl() throws Exception {
        // A width of 300 and a height of 0 must yield an /externalMedia link on the same base URL
        // as the test server.
        String image = mApp.getImageUrlWithWidthHeight(TestServer.url() + "/static/card.png", 300, 0);
        assertTrue(image.startsWith(TestServer.url() + "/externalMedia?link="));
        // Fetches the link to check that it resolves to a PNG, not just that its shape is right.
        HttpURLConnection c = get(image.substring(TestServer.url().length()), null);
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
    }

    /**
     * Signs the demo user of stubs/server/data/config.json in through the server's login form, as
     * the login WebView would, and returns the code of the redirect.
     */
    private static String signInCode() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url()
                + "/as/authorization.oauth2?client_id=exp_oa_client&response_type=code").openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the code,
        // can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // Writing to the output stream makes this a POST.
        c.getOutputStream().write("email=demo%40revolt.test&password=revolt-demo".getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location")).getQueryParameter("code");
    }

    private AtomicReference<String> refreshed() throws Exception {
        final AtomicReference<String> token = new AtomicReference<String>();
        // The one-element array lets the anonymous listener set a flag. The flag is kept apart
        // from token, because null is a valid result.
        final boolean[] called = new boolean[1];
        // A forced refresh returns null at once and hands its token to the listener later.
        assertNull(mApp.getAccessToken(true, new RevoltApplication.OnAccessTokenReadyListener() {
            @Override
            public void onAccessTokenReady(String t) {
                token.set(t);
                called[0] = true;
            }
        }));
        TestServer.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return called[0];
            }
        });
        return token;
    }

    private static HttpURLConnection get(String path, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
        if (authorization != null) {
            // Trimmed before use. A null authorization sends no header at all.
            c.setRequestProperty("Authorization", authorization.trim());
        }
        return c;
    }

    /**
     * Turns a "reference is set" check into a Callable for idleUntil.
     */
    private static Callable<Boolean> isSet(final AtomicReference<?> ref) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        };
    }
}
