// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): it loads no
// ad; every load reports onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
