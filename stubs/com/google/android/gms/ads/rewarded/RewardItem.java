// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): a rewarded
// load gives a plain ad that draws nothing; shown, it is watched to its end and earns its reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
