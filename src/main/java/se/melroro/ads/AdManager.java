package se.melroro.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import se.melroro.MelroroApp;
import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Logging;

/**
 * Holds at most one preloaded interstitial; each show attempt by a non-premium user starts loading
 * the next.
 */
public class AdManager {
    private final Logging.Logger logger = new Logging.Logger("Melroro.PeriodicalInterstitialAdHelper");

    private static AdManager instance;

    private final String adUnitId;
    private final Context context;
    private final Configuration configuration;

    private InterstitialAd interstitialAd;
    private Runnable onDismissed;

    private AdManager(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;

        adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";

        // The first load waits until the ads SDK is ready.
        AdsInitializer.getInstance().runWhenReady(this::loadAd);
    }

    public static void init(Context context, Configuration configuration) {
        instance = new AdManager(context.getApplicationContext(), configuration);
    }

    public static AdManager getInstance() {
        return instance;
    }

    private static void doNothing() {
    }

    private void loadAd() {
        AdRequest request = new AdRequest.Builder().build();
        String adUnitId = this.adUnitId;

        if (Server.isTestMode()) {
            adUnitId = "ca-app-pub-3940256099942544/1033173712";
        }

        logger.info("Loading %s", this.adUnitId);
        InterstitialAd.load(
                context,
                adUnitId,
                request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        logger.info("Interstitial ad loaded");
                        interstitialAd = ad;

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                logger.info("Interstitial ad dismissed");
                                // Only a dismissed ad counts as shown for frequency limits; a
                                // failed show does not.
                                AdFrequencyManager.getInstance().recordShown(AdManager.this.adUnitId);
                                if (onDismissed != null) {
                                    onDismissed.run();
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                logger.severe("Failed to show interstitial ad: %s", adError.toString());
                                // A failed show still runs the callback, so the caller's flow
                                // continues.
                                if (onDismissed != null) {
                                    onDismissed.run();
                                }
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        logger.severe("Interstitial ad failed to load: %s", loadAdError.toString());
                    }
                }
        );
    }

    public boolean isEnabled() {
        // A frequency of 0 turns interstitials off.
        return configuration.getFullscreenAdFreqMins() != 0;
    }

    public void show(Activity activity) {
        showAd(activity, AdManager::doNothing);
    }

    /**
     * onDismissed runs on every path. It runs at once when nothing is shown, or from the
     * full-screen callback after a shown ad closes or fails.
     */
    public void showAd(Activity activity, Runnable onDismissed) {
        if (AdFrequencyManager.getInstance().canShow(adUnitId)) {
            if (!((MelroroApp)activity.getApplication()).getAppComponent().isPremium()) {
                if (interstitialAd != null) {
                    logger.info("Showing interstitial ad");
                    this.onDismissed = onDismissed;
                    interstitialAd.show(activity);
                    // An interstitial is single use, so the reference is dropped as soon as
                    // showing starts.
                    interstitialAd = null;
                } else {
                    logger.info("Interstitial not loaded");
                    if (onDismissed != null) {
                        onDismissed.run();
                    }
                }
                // Reloads to replace the ad just used; premium users and calls blocked by
                // frequency never reload.
                loadAd();
            } else if (onDismissed != null) {
                onDismissed.run();
            }
        } else {
            logger.info("Should not show %s", adUnitId);
            if (onDismissed != null) {
                onDismissed.run();
            }
        }
    }
}
