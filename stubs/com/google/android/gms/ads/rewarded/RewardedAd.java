// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): a rewarded
// load gives a plain ad that draws nothing; shown, it is watched to its end and earns its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        RewardedAd ad = new RewardedAd() {
            private FullScreenContentCallback contentCallback = new FullScreenContentCallback() {
            };

            @Override
            public String getAdUnitId() {
                return adUnitId;
            }

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                contentCallback = callback;
            }

            @Override
            public void show(Activity activity, OnUserEarnedRewardListener listener) {
                // Here show fires showed, reward and dismissed back to back before it returns; the
                // real SDK shows a full-screen ad and fires these later, as the user watches.
                contentCallback.onAdShowedFullScreenContent();
                listener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getType() {
                        return "reward";
                    }
                });
                contentCallback.onAdDismissedFullScreenContent();
            }
        };
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public abstract String getAdUnitId();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
