// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): banner,
// native and interstitial loads report onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
