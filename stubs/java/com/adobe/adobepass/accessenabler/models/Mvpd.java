/*
 * Stand-in for Adobe Pass's MVPD model (a TV provider). The stand-in AccessEnabler never selects
 * one.
 */
package com.adobe.adobepass.accessenabler.models;

public class Mvpd {

    private String mLogoUrl;

    /**
     * Always null here, as nothing sets the field, unlike the SDK's provider logo URL.
     */
    public String getLogoUrl() {
        return mLogoUrl;
    }
}
