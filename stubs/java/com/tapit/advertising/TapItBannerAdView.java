/*
 * The error comes back synchronously inside startRequestingAds, and the other four listener
 * callbacks are never called.
 */
package com.tapit.advertising;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for a TapIt banner ad view: it never has an ad, and reports so to its listener. */
public class TapItBannerAdView extends View {

    public interface BannerAdListener {
        void onReceiveBannerAd(TapItBannerAdView view);

        void onBannerAdError(TapItBannerAdView view, String error);

        void onBannerAdFullscreen(TapItBannerAdView view);

        void onBannerAdDismissFullscreen(TapItBannerAdView view);

        void onBannerAdLeaveApplication(TapItBannerAdView view);
    }

    private BannerAdListener mListener;

    public TapItBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(BannerAdListener listener) {
        mListener = listener;
    }

    /** Reports the error at once: there is no ad for any zone. */
    public void startRequestingAds(TapItAdRequest request) {
        if (mListener != null) {
            mListener.onBannerAdError(this, "No ad available for zone " + request.getZoneId());
        }
    }
}
