package com.tapit.advertising;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Stand-in for the TapIt ad SDK entry point: hands out requests and ads that never have an ad. */
public class TapItAdvertising {
    private static final TapItAdvertising sInstance = new TapItAdvertising();

    public static TapItAdvertising get() {
        return sInstance;
    }

    public TapItAdRequest.Builder getAdRequestBuilder(String zoneId) {
        return new TapItAdRequest.Builder(zoneId);
    }

    public TapItVideoInterstitialAd getVideoInterstitialAd(Context context, TapItAdRequest request) {
        return new NoVideoInterstitialAd(request);
    }

    /**
     * load() reports a failed load on the main thread once the current message (such as the
     * activity's start-up) is done; show() has nothing to show.
     */
    private static class NoVideoInterstitialAd implements TapItVideoInterstitialAd {
        private final TapItAdRequest mRequest;
        private TapItVideoInterstitialAdListener mListener;

        NoVideoInterstitialAd(TapItAdRequest request) {
            mRequest = request;
        }

        @Override
        public void setListener(TapItVideoInterstitialAdListener listener) {
            mListener = listener;
        }

        @Override
        public void load() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        // No load ever succeeds, and each load call posts one more failure. The
                        // listener is read when the post runs, so one set after load but before
                        // then still gets it.
                        mListener.videoInterstitialDidFail(NoVideoInterstitialAd.this,
                                "No ad available for zone " + mRequest.getZoneId());
                    }
                }
            });
        }

        @Override
        public void show() {
        }
    }
}
