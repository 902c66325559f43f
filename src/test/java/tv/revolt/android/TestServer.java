package tv.revolt.android;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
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
    private static StandInServer sServer;

    private TestServer() {
    }

    public static synchronized String url() throws IOException {
        if (sServer == null) {
            sServer = StandInServer.start(0, new File("stubs/server/data"));
        }
        return "http://127.0.0.1:" + sServer.getPort();
    }

    /**
     * A loopback address where nothing listens.
     */
    public static String closedUrl() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public static RevoltApplication startApp() throws Exception {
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
        app.setRevoltClient(null);
    }

    /**
     * Runs the main looper until done answers true, for callbacks of requests on other threads.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void clearUrlStreamHandlerFactory() throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field factory = URL.class.getDeclaredField("factory");
        unsafe.putObjectVolatile(unsafe.staticFieldBase(factory), unsafe.staticFieldOffset(factory), null);
    }
}
