/*
 * Stand-in for Adobe Pass's AccessEnabler delegate: the answers of the TV-provider sign-in. The
 * stand-in AccessEnabler only ever calls setAuthenticationStatus (not authenticated) and
 * tokenRequestFailed.
 */
package com.adobe.adobepass.accessenabler.api;

import com.adobe.adobepass.accessenabler.models.Mvpd;

/**
 * Declares fewer callbacks than the SDK's delegate, which also has setRequestorComplete, among
 * others.
 */
public interface IAccessEnablerDelegate {

    void setAuthenticationStatus(int status, String errorCode);

    void selectedProvider(Mvpd mvpd);

    void setToken(String token, String resourceId);

    void tokenRequestFailed(String resourceId, String errorCode, String errorDescription);
}
