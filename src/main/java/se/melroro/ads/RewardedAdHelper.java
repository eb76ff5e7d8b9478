/*
 * Loads and shows a rewarded ad for one unit id and reports whether the user earned its reward.
 * loadAd starts at most one load at a time. showOrLoad stores the activity and callbacks, then
 * presents at once if an ad is ready; otherwise it shows a cancelable progress dialog and the load
 * callback presents the ad when it arrives. An earned reward is recorded in RewardManager and runs
 * onRewarded, and the Releaser callback gets the earned flag when the ad closes or fails to show.
 * Each ad is cleared after use, so loadAd has to run again before the next show can be instant.
 */
package se.melroro.ads;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.dialogs.ProgressDialogFragment;
import app.ui.ActivityHelper;

import se.melroro.common.backend.Server;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

public class RewardedAdHelper {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.RewardedAdHelper");

    private final String adUnitId;
    /**
     * Non-null only while a show is waiting for the ad; the load callback checks it to decide
     * whether to present.
     */
    private FragmentActivity fragmentActivity;
    private RewardedAd rewardedAd;
    /**
     * Blocks parallel loads; cleared once an ad is presented or a load fails.
     */
    private boolean loading;
    private Runnable onRewarded;
    private ProgressDialogFragment progressDialog;
    private boolean rewarded;
    private Releaser rewardCallback;

    public RewardedAdHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Requires rewardedAd to be non-null.
     */
    private void presentAd() {
        Analytics.getInstance().rewardedAdShown(rewardedAd.getAdUnitId());

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Both close paths hand the releaser the flag set during this show, then drop it
                // so it fires at most once.
                Analytics.getInstance().rewardedAdDismissed(rewardedAd.getAdUnitId(), "dismissed");

                if (rewardCallback != null) {
                    rewardCallback.releaseValue(rewarded);
                    rewardCallback = null;
                }
                // A rewarded ad shows once; the next request needs a new one.
                rewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Analytics.getInstance().rewardedAdDismissed(rewardedAd.getAdUnitId(), "failed");
                if (rewardCallback != null) {
                    rewardCallback.releaseValue(rewarded);
                    rewardCallback = null;
                }
                rewardedAd = null;
            }
        });

        // The activity reference is dropped right after showing, and clearing loading lets the
        // next loadAd start.
        rewardedAd.show(fragmentActivity, this::onUserEarnedReward);
        fragmentActivity = null;
        loading = false;
    }

    private void onUserEarnedReward(RewardItem item) {
        logger.info("User earned the reward for %s", adUnitId);
        Analytics.getInstance().rewardedAdEarned(adUnitId);
        RewardManager.getInstance().recordReward(adUnitId);

        // Read later by the dismissal or failure callback.
        rewarded = true;

        if (onRewarded != null) {
            onRewarded.run();
            // Cleared so that a repeated reward callback does not run it twice.
            onRewarded = null;
        }
    }

    /**
     * Runs when the progress dialog is canceled; with the activity gone, a later load keeps the ad
     * without presenting it.
     */
    private void clearReferences() {
        fragmentActivity = null;
        progressDialog = null;
    }

    public void loadAd(Context context) {
        // A second call while a load is running returns without starting another request.
        if (!loading) {
            AdRequest request = new AdRequest.Builder().build();
            String adUnitId = this.adUnitId;

            if (Server.isTestMode()) {
                adUnitId = "ca-app-pub-3940256099942544/5224354917";
            }

            RewardedAd.load(
                    context,
                    adUnitId,
                    request,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            logger.info("Rewarded ad %s loaded", RewardedAdHelper.this.adUnitId);
                            rewardedAd = ad;

                            // Presents only if a show request is waiting; otherwise the ad is kept
                            // for the next showOrLoad.
                            if (fragmentActivity != null) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                presentAd();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            logger.warn("Failed to load rewarded ad %s: %s", RewardedAdHelper.this.adUnitId, loadAdError.getMessage());
                            // Clearing loading lets a later loadAd retry; a waiting user is told
                            // through a simple info dialog.
                            rewardedAd = null;
                            loading = false;

                            if (fragmentActivity != null) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                ActivityHelper.showSimpleInfo(
                                        fragmentActivity,
                                        fragmentActivity.getString(2131952069),
                                        "loading_reward_ad_failed"
                                );
                                fragmentActivity = null;
                            }
                        }
                    }
            );

            // Set after RewardedAd.load returns; the callbacks clear it later.
            loading = true;
        }
    }

    public boolean isRewardNeeded() {
        return !RewardManager.getInstance().hasActiveReward(adUnitId);
    }

    /**
     * No releaser is passed, so only onRewarded learns of the reward.
     */
    public void show(final FragmentActivity fragmentActivity, Runnable onRewarded) {
        showOrLoad(fragmentActivity, onRewarded, null);
    }

    public void showOrLoad(final FragmentActivity fragmentActivity, Runnable onRewarded, Releaser callback) {
        this.fragmentActivity = fragmentActivity;
        this.onRewarded = onRewarded;
        this.rewardCallback = callback;
        // Each show earns its own reward.
        this.rewarded = false;

        // This does not start a load itself; the ad comes from an earlier loadAd call.
        if (rewardedAd != null) {
            presentAd();
        } else {
            logger.warn("No rewarded ad loaded yet for %s, showing progress dialog", adUnitId);
            progressDialog = ActivityHelper.showCancelableFragmentProgress(
                    fragmentActivity,
                    2131952068,
                    "loading_ad",
                    this::clearReferences
            );
        }
    }

    /**
     * No onRewarded is passed; the releaser gets true or false when the ad closes or fails to
     * show.
     */
    public void showWithCallback(final FragmentActivity fragmentActivity, Releaser callback) {
        showOrLoad(fragmentActivity, null, callback);
    }
}
