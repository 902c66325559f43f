/*
 * Runs the selfie upload of MainActivity under Robolectric for a signed-in user, with the server's
 * upload limits loaded before each test. The content provider Picker, registered under the
 * authority "media", answers every query and file open with one image file, using the MIME type
 * and duration that its static fields hold. choose() taps Submit, answers the picker's request
 * with a content uri and reads which activity the app starts next. openCaption goes on through the
 * preview to the caption, and the upload service is run with TestServer.runStartedServices before
 * the user's uploads are read back from the server. Some tests put a proxy in place of the client,
 * or shadow the blur, to control when background answers arrive.
 */
package tv.revolt.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.npi.blureffect.Blur;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.RevoltClient;
import tv.revolt.android.TestServer;
import tv.revolt.android.fragment.UGCNoConnectionDialogFragment;
import tv.revolt.android.model.UGCLimit;
import tv.revolt.android.service.UGCUploadIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Selfie upload (J28) from the landing screen to the stand-in server, for the signed-in demo user.
 * The picker's part is played by {@link Picker}, which serves one file as the device's media
 * store would.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelfieUploadTest {
    /**
     * The one file every pick serves: its length fills the size column, and openFile reads it.
     */
    private static final File IMAGE = new File("stubs/server/data/media/card.png");

    private RevoltApplication mApp;
    private FragmentActivity mMain;

    @Before
    public void setUp() throws Exception {
        mApp = TestServer.startApp();
        TestServer.signIn(mApp);
        // Picker's fields are static and so outlive a test; sNoData is reset here so that only the
        // one test sets it.
        Picker.sNoData = false;
        Robolectric.setupContentProvider(Picker.class, "media");
        mMain = TestServer.open(MainActivity.class,
                MainActivity.getIntent(mApp, mApp.getString(R.string.title_selfie)));
        // the server's limit is 60 s, the app's default 30 s
        final TextView landing = (TextView) mMain.findViewById(R.id.textViewUGCLanding);
        // The landing text shows "60" only after the server's limits have arrived, so later checks
        // run against the server's limit.
        TestServer.idleUntil(() -> landing.getText().toString().equals(mApp.getString(R.string.ugc_landing, "60")));
    }

    /**
     * Ends the screens, so that no load they have running in the background reaches the next test.
     */
    @After
    public void tearDown() {
        // MainActivity and any preview opened through TestServer.open are closed here.
        TestServer.closeScreens();
    }

    @Test
    public void pickedImageGoesThroughPreviewAndCaptionToTheServer() throws Exception {
        FragmentActivity preview = openCaption();
        TextView submit = (TextView) preview.findViewById(R.id.textViewSubmit);
        TextView caption = (TextView) preview.findViewById(R.id.editTextCaption);
        ((TextView) preview.findViewById(R.id.editTextTitle)).setText("Front row");
        // A title alone does not enable Submit; the caption does, and clearing it disables Submit
        // again.
        assertFalse(submit.isEnabled());
        caption.setText("At the festival");
        assertTrue(submit.isEnabled());
        caption.setText("");
        assertFalse(submit.isEnabled());
        caption.setText("At the festival");
        submit.performClick();
        // The idle lets the submit's work start the upload service, which is then run against the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.runStartedServices(mApp);

        // Exactly one upload is listed, with the title and caption typed, and its size equals the
        // file's length, so the whole file was sent.
        JsonArray uploads = TestServer.getJson("/users/" + mApp.getAuthenticatedUserId() + "/ugc", mApp.getAuthorizationHeader()).getAsJsonArray();
        assertEquals(1, uploads.size());
        JsonObject upload = uploads.get(0).getAsJsonObject();
        assertEquals("Front row", upload.get("title").getAsString());
        assertEquals("At the festival", upload.get("caption").getAsString());
        assertEquals(IMAGE.length(), upload.get("size").getAsLong());

        // The dialog shown after the upload was started; its positive button finishes the preview
        // with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
    }

    /**
     * The preview is recreated, as on a rotation, while the caption shows; then the user submits.
     */
    @Test
    public void captionSubmittedAfterRecreationStartsTheUpload() throws Exception {
        FragmentActivity shown = openCaption();
        Bundle saved = new Bundle();
        // State is saved as on a rotation, and a new preview built from the same intent is set up
        // with that Bundle, so it restores with the caption showing.
        new Instrumentation().callActivityOnSaveInstanceState(shown, saved);
        ActivityController<UGCPreviewActivity> recreated = Robolectric.buildActivity(UGCPreviewActivity.class,
                shown.getIntent()).setup(saved);
        FragmentActivity preview = recreated.get();
        ((TextView) preview.findViewById(R.id.editTextTitle)).setText("Front row");
        ((TextView) preview.findViewById(R.id.editTextCaption)).setText("At the festival");
        preview.findViewById(R.id.textViewSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the upload itself is the first test's; here it goes to its service
        List<Intent> started = shadowOf(mApp).getAllStartedServices();
        // The last service started is the upload service, so the restored caption still starts the
        // upload.
        assertEquals(UGCUploadIntentService.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertNull(preview.getSupportFragmentManager().findFragmentByTag(UGCPreviewActivity.TAG_CAPTION_FRAG));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        recreated.pause().stop().destroy();
    }

    @Test
    public void videoLongerThanTheServerLimitShowsTheTooLongDialog() throws Exception {
        // 120000 ms is 120 s, past the server's 60 s, so no activity is started and the too-long
        // dialog is shown in its place.
        assertNull(choose("video/mp4", 120000));
        DialogFragment tooLong = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("frag_video_toolong");
        assertEquals(mApp.getString(R.string.ugc_video_toolong_message, 60L),
                shadowOf((AlertDialog) tooLong.getDialog()).getMessage().toString());

        // within the server's limit, past the default one
        assertEquals(UGCPreviewActivity.class.getName(), choose("video/mp4", 45000).getComponent().getClassName());
    }

    @Test
    public void submitOfflineSaysSoAndUploadsNothing() throws Exception {
        FragmentActivity preview = openCaption();
        ((TextView) preview.findViewById(R.id.editTextCaption)).setText("At the festival");
        // With no active network the app sees no connection; the submit shows the
        // "frag_no_network" dialog and the server gets no upload.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        preview.findViewById(R.id.textViewSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestServer.runStartedServices(mApp);

        assertTrue(preview.getSupportFragmentManager().findFragmentByTag("frag_no_network") instanceof UGCNoConnectionDialogFragment);
        assertEquals(0, TestServer.getJson("/users/" + mApp.getAuthenticatedUserId() + "/ugc", mApp.getAuthorizationHeader()).getAsJsonArray().size());
        assertFalse(preview.isFinishing());
    }

    @Test
    public void tooLongDialogStaysOnBack() throws Exception {
        assertNull(choose("video/mp4", 120000));
        DialogFragment tooLong = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("frag_video_toolong");
        // Back on the dialog must neither dismiss it nor remove its fragment.
        tooLong.getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tooLong.getDialog().isShowing());
        assertTrue(tooLong.isAdded());
    }

    /**
     * The picker's request reaches a picker of images alone, and one of videos alone.
     */
    @Test
    public void pickersOfImagesOrOfVideosAnswerTheRequest() throws Exception {
        mMain.findViewById(R.id.buttonSubmit).performClick();
        // The picker request the app started is matched against test pickers registered below.
        Intent request = shadowOf(mMain).getNextStartedActivity();
        ShadowPackageManager packages = shadowOf(mApp.getPackageManager());
        for (String type : new String[] { "image/*", "video/*" }) {
            // Names the picker "Picker" and the type's first letter, "i" or "v", so the two
            // differ.
            ComponentName picker = new ComponentName("test.pickers", "Picker" + type.charAt(0));
            packages.addActivityIfNotPresent(picker);
            IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
            filter.addDataType(type);
            // Each picker accepts only its own type; it is removed after its check, so the next
            // query finds only the other one, and both must answer the same request.
            packages.addIntentFilterForActivity(picker, filter);
            assertEquals(picker, mApp.getPackageManager().queryIntentActivities(request, 0).get(0).getComponentInfo().getComponentName());
            packages.removeActivity(picker);
        }
    }

    /**
     * A document provider's cursor has no data column.
     */
    @Test
    public void imageFromAProviderWithoutAPathOpensThePreview() throws Exception {
        // With sNoData set the cursor has no data column, so the preview must open from the uri
        // alone.
        Picker.sNoData = true;
        assertEquals(UGCPreviewActivity.class.getName(), choose("image/png", 0).getComponent().getClassName());
    }

    /**
     * The upload limits arrive after the user has left the screen.
     */
    @Test
    public void limitsArrivingAfterLeavingAreHarmless() throws Exception {
        List<Callback<UGCLimit>> asked = holdUploadLimits();
        TestServer.open(MainActivity.class, MainActivity.getIntent(mApp, mApp.getString(R.string.title_selfie)));
        // The screen opened in setUp asked before the proxy was installed, so only this one
        // request is held.
        assertEquals(1, asked.size());
        TestServer.closeScreens();

        // The answer is given after the screen is closed; the idle runs anything it posts, and the
        // test passes if nothing throws.
        asked.get(0).success(mApp.getGSON().fromJson("{\"maxBytes\":60800942,\"maxTime\":60}", UGCLimit.class), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Upload limits without a byte cap: the time limit is shown, and the default cap stays.
     */
    @Test
    public void limitsWithoutAByteCapShowTheTimeLimit() throws Exception {
        List<Callback<UGCLimit>> asked = holdUploadLimits();
        MainActivity main = TestServer.open(MainActivity.class, MainActivity.getIntent(mApp, mApp.getString(R.string.title_selfie)));

        // The callback is called on the test thread and the text is read with no idle, so the time
        // limit must be shown at once. The answer has no maxBytes.
        asked.get(0).success(mApp.getGSON().fromJson("{\"maxTime\":45}", UGCLimit.class), null);
        assertEquals(mApp.getString(R.string.ugc_landing, "45"), ((TextView) main.findViewById(R.id.textViewUGCLanding)).getText().toString());
    }

    /**
     * Keeps the callbacks of upload-limit requests, for the test to answer; other calls reach the server.
     */
    private List<Callback<UGCLimit>> holdUploadLimits() {
        final RevoltClient.Revolt client = mApp.getRevoltClient();
        final List<Callback<UGCLimit>> asked = new ArrayList<Callback<UGCLimit>>();
        // A dynamic proxy over RevoltClient.Revolt is put in place of the client. getUploadLimits
        // calls keep their first argument as the callback and return null, so they never reach the
        // server; every other call is forwarded to the saved client.
        mApp.setRevoltClient((RevoltClient.Revolt) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RevoltClient.Revolt.class }, (proxy, method, args) -> {
                    if (method.getName().equals("getUploadLimits")) {
                        asked.add((Callback<UGCLimit>) args[0]);
                        return null;
                    }
                    return method.invoke(client, args);
                }));
        return asked;
    }

    /**
     * The blur of the preview runs on after the user has left the screen.
     */
    @Test
    @Config(instrumentedPackages = "com.npi.blureffect", shadows = ShadowBlur.class)
    public void blurEndingAfterLeavingIsHarmless() throws Exception {
        // The static fields are reset, as they outlive a test.
        ShadowBlur.sLeft = new CountDownLatch(1);
        ShadowBlur.sThread = null;
        ShadowBlur.sFailure = null;
        openCaption();
        // The blur thread records itself and then waits on sLeft, so once sThread is set the blur
        // is known to be running while the screens are closed.
        TestServer.idleUntil(() -> ShadowBlur.sThread != null);
        TestServer.closeScreens();

        ShadowBlur.sLeft.countDown();
        // Up to 5 s are given for the released thread to end; it must have ended and left no
        // uncaught exception.
        ShadowBlur.sThread.join(5000);
        assertFalse(ShadowBlur.sThread.isAlive());
        assertNull(ShadowBlur.sFailure);
    }

    /**
     * Holds the blur until the test lets it end, and records how its thread ends.
     */
    @Implements(Blur.class)
    public static class ShadowBlur {
        /**
         * Released by the test to let fastblur return.
         */
        static CountDownLatch sLeft;
        /**
         * Written on the blur thread and read on the test thread, hence volatile.
         */
        static volatile Thread sThread;
        static volatile Throwable sFailure;

        @Implementation
        protected static Bitmap fastblur(android.content.Context context, Bitmap src, int radius) throws InterruptedException {
            // The handler is installed first, so an uncaught exception later on this thread is
            // kept in sFailure for the test to check.
            Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> sFailure = e);
            sThread = Thread.currentThread();
            // Waits at most 10 s for the test to release it; the bitmap is then returned
            // unblurred.
            assertTrue(sLeft.await(10, TimeUnit.SECONDS));
            return src;
        }
    }

    /**
     * A picked file whose reading fails partway is not uploaded.
     */
    @Test
    public void copyThatFailsPartwayUploadsNothing() throws Exception {
        // A uri other than the one choose() uses, so the registered stream is served for it.
        Uri picked = Uri.parse("content://media/external/file/8");
        Picker.sMime = "image/png";
        // The first read returns data and every later read throws, so the copy fails partway
        // through.
        shadowOf(mApp.getContentResolver()).registerInputStream(picked, new FilterInputStream(new FileInputStream(IMAGE)) {
            private boolean mReadOnce;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (mReadOnce) {
                    throw new IOException("the storage went away");
                }
                mReadOnce = true;
                return super.read(b, off, len);
            }
        });
        // The service is started directly with its intent, without going through the screens.
        mApp.startService(UGCUploadIntentService.getIntent(mApp, "Front row", "At the festival", picked));
        TestServer.runStartedServices(mApp);

        assertEquals(0, TestServer.getJson("/users/" + mApp.getAuthenticatedUserId() + "/ugc", mApp.getAuthorizationHeader()).getAsJsonArray().size());
    }

    /**
     * A server error whose body is empty or not JSON ends the upload without a crash, and the copy
     * is removed.
     */
    @Test
    public void serverErrorWithoutAJsonBodyEndsTheUpload() throws Exception {
        final String[] body = new String[1];
        // A local HTTP server on a free loopback port stands in front of the app, so the error can
        // be given any body.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body[0].getBytes("UTF-8");
            // Every request gets 502; a length of -1 tells HttpServer there is no body, so the
            // empty case sends none.
            ex.sendResponseHeaders(502, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        gateway.start();
        try {
            // Points the app's client at this server.
            TestServer.pointAt(mApp, "http://127.0.0.1:" + gateway.getAddress().getPort());
            Picker.sMime = "image/png";
            // Runs once with an empty body and once with plain text, and after each the external
            // cache directory must be empty.
            for (String text : new String[]{"", "Bad Gateway"}) {
                body[0] = text;
                mApp.startService(UGCUploadIntentService.getIntent(mApp, "Front row", "At the festival", Uri.parse("content://media/external/file/7")));
                TestServer.runStartedServices(mApp);
                assertEquals(0, mApp.getExternalCacheDir().list().length);
            }
        } finally {
            // Stopped in finally so that a failed check does not leave the port in use.
            gateway.stop(0);
        }
    }

    /**
     * Picks an image, then taps Next on its preview to bring up the caption.
     */
    private FragmentActivity openCaption() throws Exception {
        Intent next = choose("image/png", 0);
        assertEquals(UGCPreviewActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity preview = TestServer.open(UGCPreviewActivity.class, next);
        // Picasso delivers its loads in batches, about 200 ms apart
        final ImageView image = (ImageView) preview.findViewById(R.id.imageViewPreview);
        // Each check first gives the looper 50 ms, so Picasso's delivery, which comes about every
        // 200 ms, is reached after a few rounds.
        TestServer.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        Bitmap picked = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // the 16:9 picked file, fitted to the screen's width
        assertEquals(9 * picked.getWidth(), 16 * picked.getHeight());
        // The Next menu item is found by its text among the decor view's clickable text views.
        actionBarItem(preview.getWindow().getDecorView(), mApp.getString(R.string.menu_next)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /**
     * Taps Submit, answers the picker's request with a file of this type, and returns the activity
     * the app starts next, or null.
     */
    private Intent choose(String mime, long duration) throws Exception {
        mMain.findViewById(R.id.buttonSubmit).performClick();
        // This takes the picker request from the queue, so the activity read at the end is the one
        // started after the result.
        Intent picker = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The fields are set before the result is delivered, as the app queries the provider while
        // handling it.
        Picker.sMime = mime;
        Picker.sDuration = duration;
        // The picked uri is always file/7 under the "media" authority, which Picker serves.
        shadowOf(mMain).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/7")));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the app started nothing, as when the video is too long.
        return shadowOf(mMain).getNextStartedActivity();
    }

    /**
     * The clickable view with this text, as the action bar shows a menu item's action view.
     */
    private static View actionBarItem(View v, String text) {
        // The view itself is checked before its children, so the first clickable text view with
        // exactly this text is found; null if there is none.
        if (v instanceof TextView && v.hasOnClickListeners() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = actionBarItem(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Stands in for the device's media store: every uri is the one picked file, of type sMime.
     */
    public static class Picker extends ContentProvider {
        /**
         * Read by query and getType, so it must be set before the app asks.
         */
        static String sMime;
        /**
         * Given in the duration column as a string of milliseconds.
         */
        static long sDuration;
        /** As a document provider, which has no data column. */
        static boolean sNoData;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The column list is copied before the data column is removed, so the caller's array
            // is not changed.
            if (sNoData) {
                List<String> columns = new ArrayList<String>(Arrays.asList(projection));
                columns.remove(MediaStore.MediaColumns.DATA);
                projection = columns.toArray(new String[0]);
            }
            // One row answers every uri and selection; columns not named below are null.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.MediaColumns.MIME_TYPE.equals(projection[i])) {
                    row[i] = sMime;
                } else if (MediaStore.MediaColumns.SIZE.equals(projection[i])) {
                    row[i] = IMAGE.length();
                } else if (MediaStore.MediaColumns.DATA.equals(projection[i])) {
                    row[i] = IMAGE.getAbsolutePath();
                } else if (MediaStore.Video.VideoColumns.DURATION.equals(projection[i])) {
                    row[i] = String.valueOf(sDuration);
                }
            }
            c.addRow(row);
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri and mode opens the same file, read-only.
            return ParcelFileDescriptor.open(IMAGE, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return sMime;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
