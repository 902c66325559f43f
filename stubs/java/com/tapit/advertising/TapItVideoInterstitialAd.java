/*
 * Declares the listener and the load and show calls only.
 */
package com.tapit.advertising;

/** Stand-in for a TapIt video interstitial (pre-roll) ad and its listener. */
public interface TapItVideoInterstitialAd {

    interface TapItVideoInterstitialAdListener {
        void videoInterstitialDidLoad(TapItVideoInterstitialAd ad);

        void videoInterstitialDidFail(TapItVideoInterstitialAd ad, String error);

        void videoInterstitialDidClose(TapItVideoInterstitialAd ad);

        void videoInterstitialActionWillLeaveApplication(TapItVideoInterstitialAd ad);
    }

    void setListener(TapItVideoInterstitialAdListener listener);

    void load();

    void show();
}
