/*
 * Moves AccessEnablerClient's answers onto the main thread and on to the screen. The client calls
 * the package-private post methods from any thread; each one posts a Runnable to a Handler on the
 * main looper. The Runnable reads the listener current when it runs, so screens register through
 * the two setters, and a null listener means the answer is dropped.
 */
package tv.revolt.android.accessenabler;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * Headless fragment, one per BaseActivity, that hands the TV-provider sign-in's answers from
 * {@link AccessEnablerClient} to the screen's listeners on the main thread.
 */
public class AuthFlowDelegate extends Fragment {

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AuthStatusListener mAuthStatusListener;
    private AuthorizationListener mAuthorizationListener;

    public void setAuthStatusListener(AuthStatusListener listener) {
        mAuthStatusListener = listener;
    }

    public void setAuthorizationListener(AuthorizationListener listener) {
        mAuthorizationListener = listener;
    }

    void postAuthStatus(final boolean isAuthenticated) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, not when it was posted, so a
                // listener set or cleared in between decides who gets the answer.
                if (mAuthStatusListener != null) {
                    mAuthStatusListener.onUpdateAuthStatus(isAuthenticated);
                }
            }
        });
    }

    void postAuthorization(final boolean isAuthorized) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAuthorizationListener != null) {
                    mAuthorizationListener.onAuthorization(isAuthorized);
                }
            }
        });
    }

    public interface AuthStatusListener {
        void onUpdateAuthStatus(boolean isAuthenticated);
    }

    public interface AuthorizationListener {
        void onAuthorization(boolean isAuthorized);
    }
}
