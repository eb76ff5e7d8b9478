// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): banner,
// native and interstitial loads report onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private AdListener listener;

    private AdLoader() {
    }

    public void loadAd(AdRequest request) {
        StandIn.reportNoAd(error -> {
            if (listener != null) {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    public boolean isLoading() {
        return false;
    }

    public static class Builder {
        private final AdLoader loader = new AdLoader();

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            loader.listener = listener;
            return this;
        }

        public AdLoader build() {
            return loader;
        }
    }
}
