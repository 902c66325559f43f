/*
 * Sets up state shared by the whole process: a static singleton returned by getInstance(), the
 * default SharedPreferences, an OkHttp client with a disk response cache, and a Retrofit client
 * built lazily against API_URL. The OAuth access token, refresh token and expiry live in fields
 * that are mirrored into preferences. setAccessToken updates them, getAccessToken hands them out
 * and can refresh them through the REST client, and a request interceptor attaches the token to
 * each call. Preferences also hold push registration, alert opt-out, the user profile, UI flags
 * and a per-installation UUID used by analytics. onCreate must run before the other members, since
 * most of them read mSharedPrefs or fields it fills.
 */
package tv.revolt.android;

import android.app.Activity;
import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.utils.Log;
import com.adobe.adobepass.apps.demo.crypto.SignatureGenerator;
import com.adobe.adobepass.apps.demo.crypto.SigningCredential;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.HttpResponseCache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import tv.revolt.android.accessenabler.AccessEnablerClient;
import tv.revolt.android.model.FeedMediaItem;
import tv.revolt.android.model.Me;
import tv.revolt.android.model.Media;
import tv.revolt.android.model.MediaTypeList;
import tv.revolt.android.model.RefreshResponse;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.providers.ComScoreAnalyticProvider;
import tv.revolt.android.util.analytics.providers.StreamSenseAnalyticProvider;

public class RevoltApplication extends Application {
    /**
     * Built once by getUserAgent and shared by every caller; later calls ignore their context
     * argument.
     */
    private static String sUserAgent;
    private String TAG = "RevoltApplication";
    /**
     * When true, setTest has turned analytics off, and hasUserOpenedNavigationDrawer defaults to
     * true.
     */
    private boolean mIsTest = false;
    private boolean mShouldLogNetworkCalls = false;
    /**
     * Only disableVideoPrerollsForTesting changes this, and only to false.
     */
    private boolean mShouldShowVideoPrerolls = true;

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogWrap.l("onTrimMemory " + level);
        // Drops Picasso's image cache at every trim level, not only the severe ones.
        PicassoTools.clearCache(Picasso.with(this));
    }

    /**
     * Called once per getAccessToken request that asks for a refresh; the token is null when the
     * refresh fails or no token is cached.
     */
    public interface OnAccessTokenReadyListener {
        public void onAccessTokenReady(String token);
    }

    /**
     * Every REST adapter built here uses this client, so they share the 10 MiB disk response cache
     * set in onCreate.
     */
    private OkHttpClient mOkHttpClient;

    // keys for shared property
    private static final String
        PREF_OAUTH_ACCESS_TOKEN = "oauth_access_token",
        PREF_OAUTH_REFRESH_TOKEN = "oauth_refresh_token",
        PREF_OATH_EXPIRES = "oath_expires",
        PREF_LAST_API_URL = "last_api_url",
        PREF_HAS_OPTED_OUT_OF_ALERTS = "has_opted_out_of_alerts",
        PREF_GCM_REG_ID = "gcm_registration_id",
        PREF_GCM_APP_VERSION = "gcm_appVersion",
        PREF_USER_ID = "id",
        PREF_USER_EMAIL = "email",
        PREF_USER_FIRST_NAME = "firstName",
        PREF_USER_SURNAME = "surname",
        PREF_HAS_OPENED_DRAWER = "drawer_opened",
        PREF_NAME = "name";

    /**
     * Read and written only by getInstallationUUID.
     */
    private static final String PREF_INSTALLATION_UNIQUE_ID = "PREF_INSTALLATION_UNIQUE_ID";

    private static final boolean SHOULD_USE_IMAGE_RESIZING_API = true;

    public static String
        PRODUCTION_URL,
        STAGING_URL;

    /**
     * PROD_API_URL is both the starting value of API_URL and the fallback when no last_api_url
     * preference is stored.
     */
    private static final String
        DEV_API_URL = "https://devapi.mediahub.example:8144",
        PROD_API_URL = "https://api.mediahub.example:8144";

    //default is PROD_API_URL, unless there's a preference that's set
    public static String API_URL = PROD_API_URL;


    /**
     * Path of the image-resizing API; image URLs put API_URL in front of it when they are built, so
     * they follow the last_api_url setting.
     */
    public static final String IMAGE_PATH = "/externalMedia?link=";

    /**
     * Its three %s slots are filled in order by buildShareUrl with type, title and id.
     */
    private static final String SHARE_URL = "http://www.mediahub.example/%s/%s/%s";

    /**
     * Created in initDateFormats during onCreate; getTimeFormattedAsHourMinute needs it to be set.
     */
    private SimpleDateFormat mFormatScheduleTime;
    private AsyncQueryHandler mAsyncQueryHandlerAPISwitch;
    /**
     * A reused buffer for getImageWithScreenWidth, filled again on each call.
     */
    private DisplayMetrics mDisplayMetrics;

    // member data
    private static RevoltApplication INSTANCE = null;
    /**
     * Set in onCreate and read by nearly every method, so those methods must not run before
     * onCreate.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * The cached Retrofit interface, built on the first getRevoltClient call and replaceable
     * through setRevoltClient.
     */
    private RevoltClient.Revolt mRevoltClient;
    private SignatureGenerator mSignatureGenerator;

    //Adobe access app
    private AccessEnablerClient mAccessEnablerClient;

    //revolt access app
    private String mCachedAccessToken, mRevoltRefreshToken;
    /**
     * Epoch milliseconds; at or before this instant the access token counts as expired (see
     * accessTokenNeedsRefresh).
     */
    private long mRevoltAccessTokenExpires;

    /**
     * Lazy in-memory copy of the installation UUID kept in preferences.
     */
    private String mInstallationUniqueID;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts first, so failures in the rest of onCreate are reported.
        Crashlytics.start(this);

        //init a single shared instance of this class
        INSTANCE = this;

        //get an instance of shared preferences
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        //get the value for the last called api
        API_URL = mSharedPrefs.getString(PREF_LAST_API_URL, PROD_API_URL);

        mOkHttpClient = new OkHttpClient();

        File cacheDir = new File(getCacheDir(), "http");
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            // 10 * 1024 * 1024 = 10,485,760 bytes of disk cache; if the cache can't be created,
            // the IOException is printed and the client keeps working without a cache.
            mOkHttpClient.setResponseCache(new HttpResponseCache(cacheDir, 10 * 1024 * 1024));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sends java.net.URL connections through a separate OkHttp client, which does not share
        // the response cache above; the JDK accepts this factory only once per process and throws
        // an Error on a second call.
        URL.setURLStreamHandlerFactory(new OkHttpClient());

        initAdobePass();
        initDateFormats();

        // pull cached credentials from prefs
        mCachedAccessToken = mSharedPrefs.getString(PREF_OAUTH_ACCESS_TOKEN, null);
        mRevoltRefreshToken = mSharedPrefs.getString(PREF_OAUTH_REFRESH_TOKEN, null);
        // With no stored expiry the default is the current time, so accessTokenNeedsRefresh
        // reports true at once, for example on a first launch.
        mRevoltAccessTokenExpires = mSharedPrefs.getLong(PREF_OATH_EXPIRES, System.currentTimeMillis());

        // Runs last because it reads the stored user ID and creates the installation UUID, and
        // both go through mSharedPrefs.
        initAnalytics();
    }

    private void initAnalytics() {
        LogWrap.l();
        AnalyticsManager am = AnalyticsManager.getInstance();
        String uid = mSharedPrefs.getString(PREF_USER_ID, null);
        // The user ID is set only when one is stored, so launches without a signed-in user leave
        // it unset.
        if (!TextUtils.isEmpty(uid))
            am.setUserID(uid);
        // The custom ID is the installation UUID, which exists even when no user is signed in.
        am.setCustomID(getInstallationUUID());

        ComScoreAnalyticProvider comscoreProvider = new ComScoreAnalyticProvider();
        StreamSenseAnalyticProvider streamSenseProvider = new StreamSenseAnalyticProvider();
        am.addProvider(comscoreProvider);
        am.addProvider(streamSenseProvider);
    }

    public String getInstallationUUID() {
        // Checks memory, then preferences, and generates a random UUID only when neither has one;
        // commit writes synchronously, so the new ID is on disk before it is returned.
        if (mInstallationUniqueID == null) {
            mInstallationUniqueID = mSharedPrefs.getString(PREF_INSTALLATION_UNIQUE_ID, null);
            if (mInstallationUniqueID == null) {
                mInstallationUniqueID = UUID.randomUUID().toString();
                mSharedPrefs.edit()
                        .putString(PREF_INSTALLATION_UNIQUE_ID, mInstallationUniqueID)
                        .commit();
            }
        }
        return mInstallationUniqueID;
    }


    public String getRegistrationId() {
        String registrationId = mSharedPrefs.getString(PREF_GCM_REG_ID, "");
        // An empty string means there is no usable registration, both here and after
        // setAlertsOptOut clears it.
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = mSharedPrefs.getInt(PREF_GCM_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }

        // A missing stored version defaults to Integer.MIN_VALUE, which never equals a real
        // versionCode; for example, a stored 12 against an installed 13 returns an empty string,
        // the same as having no ID.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the ID with the current versionCode, so that getRegistrationId can reject the ID
     * after an app update; commit is synchronous.
     */
    public void storeRegistrationId(Context context, String regId) {
        try {
            int appVersion = 0;

            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionCode;

            SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();

            prefsEditor.putString(PREF_GCM_REG_ID, regId);
            prefsEditor.putInt(PREF_GCM_APP_VERSION, appVersion);

            prefsEditor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }

    }

    public void setAlertsOptOut(final boolean shouldOptOut) {
        SharedPreferences.Editor e = mSharedPrefs.edit().putBoolean(PREF_HAS_OPTED_OUT_OF_ALERTS, shouldOptOut);

        if (shouldOptOut) {
            // Unregistering reads the stored ID before the editor's changes are committed, so
            // getRegistrationId still returns the old value; the callbacks ignore the result, so
            // the local ID is cleared whatever the server replies.
            getInstance().getRevoltClient().unregisterDeviceForPush(getRegistrationId(), new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
            // With the ID and version cleared, getRegistrationId returns empty until
            // storeRegistrationId runs again.
            e.putString(PREF_GCM_REG_ID, "");
            e.putInt(PREF_GCM_APP_VERSION, 0);
        }

        // Opting back in only writes the flag; no registration is renewed here.
        e.commit();
    }

    public boolean hasOptedOutOfAlerts() {
        return mSharedPrefs.getBoolean(PREF_HAS_OPTED_OUT_OF_ALERTS, false);
    }

    public String getAuthenticatedUserId() {
        return mSharedPrefs.getString(PREF_USER_ID, null);
    }


    /**
     * An expiry equal to the current millisecond already counts as expired; after
     * setAccessToken(null, 0, null) the expiry is the time of that call, so this stays true.
     */
    public boolean accessTokenNeedsRefresh() {
        if (mRevoltAccessTokenExpires <= System.currentTimeMillis()) {
            LogWrap.d(TAG, "this access token has expired.");
            return true;
        } else {
            return false;
        }
    }


    /**
     * The h:mm pattern is a 12-hour clock with no AM/PM marker, so 14:05 formats as 2:05.
     */
    protected void initDateFormats() {
        //for formatting scheduled time
        mFormatScheduleTime = new SimpleDateFormat("h:mm", Locale.US);
    }


    private void initAdobePass() {

        // A string resource gives the password and a raw resource gives the credential stream;
        // both go to SigningCredential, whose generator getSignatureGenerator returns.
        String cspass = getResources().getString(R.string.credential_store_passwd_revolt);
        InputStream inputStream = getResources().openRawResource(R.raw.therevoltnetwork_com
        );
        SigningCredential cred = new SigningCredential(inputStream, cspass);

        mSignatureGenerator = new SignatureGenerator(cred);
        mAccessEnablerClient = new AccessEnablerClient(this);
    }


    /**
     * Returns null until onCreate has run.
     */
    public static RevoltApplication getInstance() {
        return INSTANCE;
    }



    /**
     * store a flag for if the navigation drawer has been opened, or not
     *
     * @return returns true if has been committed
     */
    public boolean setNavigationDrawerOpenedFirstTime() {
        return mSharedPrefs.edit().putBoolean(PREF_HAS_OPENED_DRAWER, true).commit();
    }

    /**
     * returns true if they have opened the drawer once
     */
    public boolean hasUserOpenedNavigationDrawer() {
        // With no stored flag the default is isTest(), so test runs behave as if the drawer had
        // already been opened.
        return mSharedPrefs.getBoolean(PREF_HAS_OPENED_DRAWER, isTest());
    }


    public RestAdapter buildRestAdapter() {

        Gson gson = getGSON();

        // The endpoint is read from API_URL when the adapter is built, so later changes to API_URL
        // affect only adapters built afterwards; getRevoltClient keeps the first one it built.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new RevoltRetrofitErrorHandler())
                .setEndpoint(API_URL)
                .setClient(new OkClient(mOkHttpClient))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The interceptor runs for each request and reads mCachedAccessToken at
                        // that moment, so a token set later through setAccessToken applies without
                        // rebuilding; with no token the request is sent without an Authorization
                        // header.
                        request.addHeader("User-Agent", getUserAgent(RevoltApplication.this));
                        if (mCachedAccessToken != null) {
                            // Same value that getAuthorizationHeader builds: the token's bytes in
                            // the default charset, Base64-encoded, after "Bearer ".
                            request.addHeader("Authorization", "Bearer " + Base64.encodeToString(mCachedAccessToken.getBytes(), Base64.DEFAULT));
                        }
                    }
                })
                .build();
        return restAdapter;
    }

    public Gson getGSON() {
        // With version 2.0, Gson skips any field annotated @Since with a higher version.
        GsonBuilder gsonBuilder = new GsonBuilder()
                .setVersion(2.0D);

        //special processor for media
        gsonBuilder.registerTypeAdapter(Media.class, new JsonDeserializer<Media>() {
            @Override
            public Media deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

                JsonObject jMedia = json.getAsJsonObject();
                Gson gson = new Gson();
                // Parses Media with a default Gson first, then overwrites its image and video with
                // the lists built by specialProcessMediaField.
                Media media = gson.fromJson(json, Media.class);

                MediaTypeList listImages = specialProcessMediaField(jMedia, gson, "images");
                media.setImage(listImages);


                MediaTypeList listVideos = specialProcessMediaField(jMedia, gson, "videos");
                media.setVideo(listVideos);

                return media;
            }


            //take into account the different interface that media field returns
            private MediaTypeList specialProcessMediaField(JsonObject jMedia, Gson gson, String fieldName) {
                JsonElement j = jMedia.get(fieldName);

                MediaTypeList mediaTypeList;
                // A missing field yields null, so setImage or setVideo receives null rather than
                // an empty list.
                if (jMedia == null || j == null) {
                    mediaTypeList = null;   //no image set
                } else {
                    // A bare array is wrapped as the mainContent of a new MediaTypeList, while an
                    // object is parsed straight into MediaTypeList, so both JSON shapes end up as
                    // the same type.
                    if (j.isJsonArray()) {
                        mediaTypeList = new MediaTypeList();

                        // The TypeToken keeps the generic element type, so Gson builds
                        // FeedMediaItem objects instead of maps.
                        List<FeedMediaItem> mainContent = gson.fromJson(j, new TypeToken<List<FeedMediaItem>>() {
                        }.getType());
                        mediaTypeList.setMainContent(mainContent);

                    } else {
                        mediaTypeList = gson.fromJson(j, MediaTypeList.class);
                    }
                }

                return mediaTypeList;
            }
        });

        Gson gson = gsonBuilder.create();

        return gson;
    }

    public static String getUserAgent(Context context) {
        // Built once per process from the first caller's context; if the package info can't be
        // read, the version code stays 0 and the version name stays empty.
        if (sUserAgent == null) {
            int versionCode = 0;
            String versionName = "";
            //generate custom user-agent string
            try {
                PackageInfo pack = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pack.versionCode;
                versionName = pack.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The placeholders, in order, are versionName, Android release, default locale,
            // manufacturer, product and versionCode.
            sUserAgent = MessageFormat.format("RevoltTV/{0} (Linux; U; Android {1}; {2}; {3} {4}) RevoltTVBuild/{5}",
                    versionName, Build.VERSION.RELEASE, Locale.getDefault().toString(), Build.MANUFACTURER, Build.PRODUCT, versionCode);
        }
        return sUserAgent;
    }

    public RevoltClient.Revolt getRevoltClient() {
        // Built lazily; after setRevoltClient(null) the next call rebuilds from the current
        // API_URL.
        if (mRevoltClient == null) {
            mRevoltClient = buildRestAdapter().create(RevoltClient.Revolt.class);
        }
        return mRevoltClient;
    }

    public void setShouldLogNetworkCalls(boolean enable) {
    }

    public void setDebugAPIEnvironmentUrl(String url) {
    }

    public AccessEnablerClient getAccessEnablerClient() {
        return mAccessEnablerClient;
    }


    public String getAccessToken(boolean andThenRefresh, final OnAccessTokenReadyListener listener) {
        // Only logs the existing expiry relative to now.
        if(mRevoltAccessTokenExpires > 0)
            LogWrap.l("Existing access token expires " + DateUtils.getRelativeTimeSpanString(mRevoltAccessTokenExpires, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS) + " " + mRevoltAccessTokenExpires);

        // The asynchronous path needs both the flag and a listener; it always returns null and
        // delivers the token through the listener. Otherwise the cached token is returned as it
        // is, even if it has expired.
        if (andThenRefresh && listener != null) {
            // With no cached token there is nothing to refresh: the listener gets null.
            if (mCachedAccessToken != null && accessTokenNeedsRefresh()) {
                // Runs only for a cached but expired token; the Authorization header is built from
                // that expired token and sent along with the refresh token.
                getRevoltClient().getRefreshedToken(getAuthorizationHeader(), mRevoltRefreshToken, new Callback<RefreshResponse>() {
                    @Override
                    public void success(RefreshResponse refreshResponse, Response response) {
                        // setAccessToken updates the fields before the listener fires, so the
                        // listener receives the new token.
                        setAccessToken(refreshResponse.getAccessToken(), refreshResponse.getExpiresIn(), refreshResponse.getRefreshToken());
                        listener.onAccessTokenReady(mCachedAccessToken);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        LogWrap.d(TAG, "failure.  failed to refresh access token.");
                        // A failed refresh signs the user out: tokens are cleared, the expiry is
                        // set to now and WebView cookies are removed.
                        setAccessToken(null, 0, null);
                        listener.onAccessTokenReady(null);
                    }
                });
            } else {
                // For an unexpired token, or no token at all, the listener is called synchronously
                // on the caller's thread, possibly with null.
                listener.onAccessTokenReady(mCachedAccessToken);    //just return the cached access token
            }
            return null;
        }
        return mCachedAccessToken;
    }

    public long getAccessTokenExpiration() {
        return mRevoltAccessTokenExpires;
    }

    public String getRefreshToken() {
        return mRevoltRefreshToken;
    }

    /**
     * Example: expiresInSeconds 3600 at time T gives an expiry of T + 3,600,000 ms; 0 gives T,
     * which accessTokenNeedsRefresh already treats as expired.
     */
    public void setAccessToken(String token, int expiresInSeconds, String refreshToken) {
        mCachedAccessToken = token;
        mRevoltRefreshToken = refreshToken;
        mRevoltAccessTokenExpires = System.currentTimeMillis() + (expiresInSeconds * DateUtils.SECOND_IN_MILLIS);
        // A null token also clears all WebView cookies; the sync manager is created before
        // CookieManager is used, as older Android versions require.
        if (token == null) {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        }
        // apply writes in the background while the fields above are already updated.
        mSharedPrefs.edit().putString(PREF_OAUTH_ACCESS_TOKEN, token)
                .putLong(PREF_OATH_EXPIRES, mRevoltAccessTokenExpires)
                .putString(PREF_OAUTH_REFRESH_TOKEN, refreshToken)
                .apply();
    }

    /**
     * Expects a non-empty handle list: the first handle is stored as the email, and get(0) throws
     * on an empty list; the analytics user ID is updated before the asynchronous apply.
     */
    public void setAuthenticatedUser(Me me) {
        AnalyticsManager.getInstance().setUserID(me.getId());
        mSharedPrefs.edit()
                .putString(PREF_USER_ID, me.getId())
                .putString(PREF_NAME, me.getName())
                .putString(PREF_USER_FIRST_NAME, me.getFirstName())
                .putString(PREF_USER_SURNAME, me.getSurname())
                .putString(PREF_USER_EMAIL, me.getHandles().get(0).getHandle())
                .apply();
    }

    public boolean isAuthenticated() {
        // Uses the synchronous branch of getAccessToken, so a cached token that has expired still
        // counts as authenticated.
        return getAccessToken(false, null) != null;
    }

    public String getAuthenticatedUserFirstName() {
        return mSharedPrefs.getString(PREF_USER_FIRST_NAME, "");
    }

    /**
     * Precondition: a cached token must exist; with none, getBytes is called on null and throws
     * NullPointerException.
     */
    public String getAuthorizationHeader() {
        return "Bearer " + Base64.encodeToString(mCachedAccessToken.getBytes(), Base64.DEFAULT);
    }

    @Deprecated
    public AccessEnabler getAccessEnablerInstance() {
        return null;
    }
    public SignatureGenerator getSignatureGenerator() {
        return mSignatureGenerator;
    }


    public String getAuthenticatedUserName() {
        return mSharedPrefs.getString(PREF_NAME, null);
    }

    /**
     * Calendar uses the device's default time zone; initDateFormats must have run first.
     */
    public String getTimeFormattedAsHourMinute(long timeMilli) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMilli);

        Date d = c.getTime();
        return mFormatScheduleTime.format(d);
    }

    /**
     * Hour of day plus the minutes as a fraction, so 14:30 gives 14 + 30/60 = 14.5; seconds are
     * dropped.
     */
    public float getTimeAsFloat(long timeMilli) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMilli);

        float retVal = c.get(Calendar.HOUR_OF_DAY);
        retVal += c.get(Calendar.MINUTE) / 60f;

        return retVal;
    }


    public String getImageUrl(String url) {
        String imageUrl = null;
        try {
            // Null or empty input gives null; otherwise the trimmed URL is form-encoded after
            // API_URL and the image path, so "a b/c.jpg" becomes "a+b%2Fc.jpg". UTF-8 is always
            // supported, so the catch is not expected to run.
            imageUrl = !TextUtils.isEmpty(url) ? API_URL + IMAGE_PATH + URLEncoder.encode(url.trim(), "UTF-8") : null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return imageUrl;
    }

    /**
     * builds an image url for the image resizing API, adding width/height parameters when they are positive
     */
    public String getImageUrlWithWidthHeight(String url, int width, int height) {
        String imageUrl = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                imageUrl = API_URL + IMAGE_PATH + URLEncoder.encode(url.trim(), "UTF-8");

                // Zero or negative sizes are left out, so width 720 with height 0 appends only
                // &w=720.
                if (width > 0) {
                    imageUrl += "&w=" + (width);
                }
                if (height > 0) {
                    imageUrl += "&h=" + height;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return imageUrl;
    }


    public String getImageWithScreenWidth(String url, Activity activityContext) {
        if (mDisplayMetrics == null)
            mDisplayMetrics = new DisplayMetrics();

        // The metrics are read again on every call, so a rotation changes the width used; the
        // activity's window manager must be available.
        activityContext.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        return getImageUrlWithWidthHeight(url, mDisplayMetrics.widthPixels, 0);
    }

    /**
     * Lines are joined with no separators, so a file holding "a" and "b" on two lines returns
     * "ab"; on an IOException, whatever was read so far is returned, possibly an empty string.
     */
    public String getStringFromAssets(final String path) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;
        String str;

        try {
            InputStream json = getAssets().open(path);

            in = new BufferedReader(new InputStreamReader(json));

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return buf.toString();
    }

    public void setTest(boolean toggle) {
        mIsTest = toggle;
        // Test mode turns analytics off, and leaving test mode turns them back on.
        AnalyticsManager.getInstance().setEnabled(!mIsTest);
    }

    public void disableVideoPrerollsForTesting() {
        mShouldShowVideoPrerolls = false;
    }

    public boolean shouldShowVideoPreRolls() {
        return mShouldShowVideoPrerolls;
    }


    /**
     * Replaces the lazily built client, for example with a substitute implementation; null makes
     * getRevoltClient build a fresh one.
     */
    public void setRevoltClient(RevoltClient.Revolt revolt) {
        mRevoltClient = revolt;
    }


    public boolean isTest() {
        return mIsTest;
    }


    /**
     * The arguments fill the three path segments of SHARE_URL without any URL encoding, in the
     * order type, title, id.
     */
    public static String buildShareUrl(String type, String title, String id) {
        return String.format(Locale.US, SHARE_URL, type, title, id);
    }

    public void toggleAPIEnvironment() {
        LogWrap.l();
    }

    public boolean isProductionAPI() {
        LogWrap.l(API_URL);
        return true;
    }

    public boolean checkForNetwork() {
        final ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts, so true does not guarantee the
        // connection is up yet.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Passes every RetrofitError through unchanged, so each callback's failure method receives the
     * original error.
     */
    class RevoltRetrofitErrorHandler implements ErrorHandler {

        @Override
        public Throwable handleError(RetrofitError cause) {
            LogWrap.l();

            cause.getResponse();

            return cause;
        }
    }
}
