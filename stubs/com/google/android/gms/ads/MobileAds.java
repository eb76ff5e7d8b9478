// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): banner,
// native and interstitial loads report onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** There is no SDK to start, so initialisation is done at once. */
    public static void initialize(Context context, Runnable onComplete) {
        onComplete.run();
    }
}
