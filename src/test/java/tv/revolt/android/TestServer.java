/*
 * Starts one StandInServer per JVM on a free loopback port, serving files under stubs/server/data,
 * and gives tests the calls they use against it. startApp must run before anything else touches
 * the application. It clears the JVM's URL stream handler factory, then creates the lazy
 * application and points it at url(). open and closeScreens share a static list of started
 * screens, so every test that opens screens has to close them. runStartedServices, signIn and
 * getJson drive the app's background work and the server's HTTP API from the test thread.
 */
package tv.revolt.android;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import sun.misc.Unsafe;
import tv.revolt.standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server (stubs/server) in-process on a free loopback port and starts the app
 * pointed at it. Test classes using startApp need {@code @LazyApplication(LazyLoad.ON)}, so that
 * the application is created only after the JVM's URL stream handler factory is cleared:
 * RevoltApplication.onCreate sets it, and a JVM accepts that once.
 */
public final class TestServer {
    /**
     * Created on the first url() call and never stopped, so every test class in the JVM shares one
     * server and one port.
     */
    private static StandInServer sServer;
    /**
     * Holds screens from open() until closeScreens() destroys them; static, so it outlives a
     * single test object.
     */
    private static final List<ActivityController<? extends android.app.Activity>> sScreens = new ArrayList<ActivityController<? extends android.app.Activity>>();

    private TestServer() {
    }

    /**
     * Synchronized so that two first callers can't each start a server; later calls only format
     * the address.
     */
    public static synchronized String url() throws IOException {
        if (sServer == null) {
            // Port 0 lets the OS choose a free port. The data path is relative, so it resolves
            // against the working directory the tests run in.
            sServer = StandInServer.start(0, new File("stubs/server/data"));
        }
        return "http://127.0.0.1:" + sServer.getPort();
    }

    /**
     * A loopback address where nothing listens.
     */
    public static String closedUrl() throws IOException {
        // Binds port 0 to get a port the OS considers free, then closes the socket at once so that
        // connections to that port are refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // getLocalPort still answers with the bound port after close.
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public static RevoltApplication startApp() throws Exception {
        // This must come before getApplication: with a lazy application, that call runs onCreate,
        // which sets the factory again.
        clearUrlStreamHandlerFactory();
        RevoltApplication app = (RevoltApplication) RuntimeEnvironment.getApplication();
        pointAt(app, url());
        return app;
    }

    /**
     * What a running app does to change servers: a new API_URL and a REST client built anew.
     */
    public static void pointAt(RevoltApplication app, String url) {
        RevoltApplication.API_URL = url;
        // Dropping the client after API_URL changes means no client built for the old address
        // stays in use.
        app.setRevoltClient(null);
    }

    /**
     * Runs the main looper until done answers true, for callbacks of requests on other threads.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // Ten seconds from now; done is checked before each pass, so a condition that already
        // holds returns at once without idling.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs only what is queued now on the main looper; the short sleep then gives worker
            // threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Starts the screen through its first resume and keeps it for {@link #closeScreens()}.
     */
    public static <T extends android.app.Activity> T open(Class<T> screen, android.content.Intent intent) {
        // setup() drives create, start, post-create, resume and visible, so the screen is fully
        // shown when returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sScreens.add(controller);
        return controller.get();
    }

    /**
     * Ends the screens that {@link #open} started, so that no load they have running in the
     * background reaches the next test.
     */
    public static void closeScreens() {
        for (ActivityController<? extends android.app.Activity> screen : sScreens) {
            // Pause, stop, destroy in lifecycle order, as a device ends a resumed screen.
            screen.pause().stop().destroy();
        }
        // Emptied so that a later call doesn't drive destroyed controllers again.
        sScreens.clear();
    }

    private static void clearUrlStreamHandlerFactory() throws Exception {
        // theUnsafe is the JDK's private singleton; reading it through reflection avoids
        // Unsafe.getUnsafe's caller check.
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field factory = URL.class.getDeclaredField("factory");
        // Writes null into URL's private static factory through its static base and offset, so
        // URL.setURLStreamHandlerFactory accepts a new factory instead of throwing because one is
        // already set.
        unsafe.putObjectVolatile(unsafe.staticFieldBase(factory), unsafe.staticFieldOffset(factory), null);
    }

    /**
     * Idles the main looper and runs each IntentService the app has started, as the system would, on
     * this thread, until none is left.
     */
    public static void runStartedServices(android.app.Application app) throws Exception {
        android.content.Intent intent;
        // Idling first lets main-thread work that starts services run before the queue of started
        // services is read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The intent's component names the service class; asSubclass throws if it isn't an
            // IntentService.
            Class<? extends android.app.IntentService> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.IntentService.class);
            android.app.IntentService service = org.robolectric.Robolectric.buildIntentService(cls, intent).create().get();
            // getDeclaredMethod finds onHandleIntent only when the class itself declares it, not
            // when it only inherits it; it is protected, hence setAccessible.
            java.lang.reflect.Method handle = cls.getDeclaredMethod("onHandleIntent", android.content.Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            // Posts from the service run here, and any service they start is picked up by the next
            // loop pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Signs the demo user of stubs/server/data/config.json in as the app's login does: the login
     * form's code is exchanged for tokens, then the user from /me is stored.
     */
    public static void signIn(RevoltApplication app) throws Exception {
        java.net.HttpURLConnection form = (java.net.HttpURLConnection) new URL(url()
                + "/as/authorization.oauth2?client_id=exp_oa_client&response_type=code").openConnection();
        // With redirects off, the redirect's Location header, which carries the code, can be read.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // doOutput plus writing a body makes HttpURLConnection send a POST.
        form.getOutputStream().write("email=demo%40revolt.test&password=revolt-demo".getBytes("UTF-8"));
        // getHeaderField sends the request and waits for the response before the code is parsed
        // out of the redirect target.
        String code = android.net.Uri.parse(form.getHeaderField("Location")).getQueryParameter("code");
        com.google.gson.JsonObject tokens = getJson("/auth?code=" + code, null).getAsJsonObject();
        // The token JSON must have access_token, expires_in as an int, and refresh_token; a
        // missing field makes get return null and the call throw.
        app.setAccessToken(tokens.get("access_token").getAsString(), tokens.get("expires_in").getAsInt(),
                tokens.get("refresh_token").getAsString());
        // getAuthorizationHeader runs after setAccessToken, so /me is asked for with the tokens
        // just stored.
        app.setAuthenticatedUser(app.getGSON().fromJson(getJson("/me", app.getAuthorizationHeader()),
                tv.revolt.android.model.Me.class));
    }

    /**
     * A GET on the stand-in server, with the given Authorization header unless null.
     */
    public static com.google.gson.JsonElement getJson(String path, String authorization) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url() + path).openConnection();
        if (authorization != null) {
            // Trimmed before sending.
            c.setRequestProperty("Authorization", authorization.trim());
        }
        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so only successful
        // bodies are parsed.
        return new com.google.gson.JsonParser().parse(new java.io.InputStreamReader(c.getInputStream(), "UTF-8"));
    }

    /**
     * The HTTP status of a GET on the stand-in server.
     */
    public static int status(String path) throws Exception {
        // Reads only the status; no Authorization header is sent.
        return ((java.net.HttpURLConnection) new URL(url() + path).openConnection()).getResponseCode();
    }
}
