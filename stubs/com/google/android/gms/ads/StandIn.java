// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): banner,
// native and interstitial loads report onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** The stand-in's answer to a banner, native or interstitial load: no ad, posted to the main thread as the SDK answers. */
public final class StandIn {
    public static final int NO_FILL = 3;

    private StandIn() {
    }

    public static void reportNoAd(Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> onFailed.accept(new LoadAdError(NO_FILL, "No ad service")));
    }
}
