/*
 * Stand-in for Adobe Pass's AccessEnabler (the TV-provider sign-in in front of live TV, a paid
 * subscription). The gate stays closed: it never authenticates and never authorizes, and every
 * check answers "not authenticated" to the delegate, on the calling thread.
 */
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;

public class AccessEnabler {

    public static final int ACCESS_ENABLER_STATUS_ERROR = 0;
    public static final int ACCESS_ENABLER_STATUS_SUCCESS = 1;
    public static final String USER_NOT_AUTHENTICATED_ERROR = "User Not Authenticated Error";

    private IAccessEnablerDelegate mDelegate;

    /**
     * The context is ignored, and every call returns a new object with no delegate set.
     */
    public static AccessEnabler getInstance(Context context) {
        return new AccessEnabler();
    }

    public void setDelegate(IAccessEnablerDelegate delegate) {
        mDelegate = delegate;
    }

    public void checkAuthentication() {
        reportNotAuthenticated();
    }

    public void getAuthentication() {
        reportNotAuthenticated();
    }

    public void logout() {
        reportNotAuthenticated();
    }

    public void getAuthorization(String resourceId) {
        mDelegate.tokenRequestFailed(resourceId, USER_NOT_AUTHENTICATED_ERROR, null);
    }

    private void reportNotAuthenticated() {
        mDelegate.setAuthenticationStatus(ACCESS_ENABLER_STATUS_ERROR, USER_NOT_AUTHENTICATED_ERROR);
    }
}
