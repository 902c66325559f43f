/*
 * Wraps the AccessEnabler sign-in library: the constructor registers this object as the library's
 * delegate and asks for the current authentication state, and the library later calls the
 * IAccessEnablerDelegate methods. setAuthenticationStatus and selectedProvider store
 * mIsAuthenticated and mCurrentMvpd for later reads. Status and token answers are forwarded to
 * whichever AuthFlowDelegate is set at that moment; with none set, only the stored state changes.
 * login, logout and authorize only start requests, whose outcome arrives through those callbacks.
 */
package tv.revolt.android.accessenabler;

import android.content.Context;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import tv.revolt.android.util.LogWrap;

/**
 * The app's glue to the TV-provider sign-in (Adobe Pass). It keeps the last authentication state
 * and hands each answer to the current {@link AuthFlowDelegate}, which is null until a
 * BaseActivity starts.
 */
public class AccessEnablerClient implements IAccessEnablerDelegate {

    private static final String TAG = "AccessEnablerClient";

    /**
     * The resource the live stream is authorized for.
     */
    private static final String RESOURCE_ID = "revolt";

    private final AccessEnabler mAccessEnabler;
    private AuthFlowDelegate mAuthFlowDelegate;
    /**
     * False until the first status callback arrives.
     */
    private boolean mIsAuthenticated;
    private Mvpd mCurrentMvpd;

    public AccessEnablerClient(Context context) {
        mAccessEnabler = AccessEnabler.getInstance(context);
        // The delegate is set before checkAuthentication, so the answer has somewhere to go.
        mAccessEnabler.setDelegate(this);
        mAccessEnabler.checkAuthentication();
    }

    public void setAuthFlowDelegate(AuthFlowDelegate delegate) {
        mAuthFlowDelegate = delegate;
    }

    public void login() {
        mAccessEnabler.getAuthentication();
    }

    public void logout() {
        mAccessEnabler.logout();
    }

    /**
     * Asks for the live stream; the answer goes to the delegate's AuthorizationListener.
     */
    public void authorize() {
        mAccessEnabler.getAuthorization(RESOURCE_ID);
    }

    public boolean getIsAuthenticated() {
        return mIsAuthenticated;
    }

    /**
     * Null while no TV provider is signed in.
     */
    public Mvpd getCurrentMvpd() {
        return mCurrentMvpd;
    }

    @Override
    public void setAuthenticationStatus(int status, String errorCode) {
        LogWrap.d(TAG, "setAuthenticationStatus " + status, errorCode);
        // Any status other than success, including a failure with an error code, counts as signed
        // out.
        mIsAuthenticated = status == AccessEnabler.ACCESS_ENABLER_STATUS_SUCCESS;
        if (!mIsAuthenticated) {
            // Signing out drops the provider; on success the provider is whatever selectedProvider
            // last set, which may still be null.
            mCurrentMvpd = null;
        }
        if (mAuthFlowDelegate != null) {
            mAuthFlowDelegate.postAuthStatus(mIsAuthenticated);
        }
    }

    @Override
    public void selectedProvider(Mvpd mvpd) {
        // Stored at once, even before the authentication result; a failed status afterwards clears
        // it again.
        mCurrentMvpd = mvpd;
    }

    @Override
    public void setToken(String token, String resourceId) {
        // Neither the token nor resourceId is kept; only the fact of success is passed on.
        if (mAuthFlowDelegate != null) {
            mAuthFlowDelegate.postAuthorization(true);
        }
    }

    @Override
    public void tokenRequestFailed(String resourceId, String errorCode, String errorDescription) {
        LogWrap.d(TAG, "tokenRequestFailed " + resourceId, errorCode);
        if (mAuthFlowDelegate != null) {
            mAuthFlowDelegate.postAuthorization(false);
        }
    }
}
