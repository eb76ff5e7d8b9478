package se.melroro.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import se.melroro.MelroroApp;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Logging;

/**
 * One screen's interstitial: loaded ahead for non-premium users and shown between two steps, at
 * most as often as AdFrequencyManager allows. The step after the ad always runs, right away when
 * no ad is shown.
 */
public class InterstitialAdsLoader {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.InterstitialAdsLoader");

    private final Activity activity;
    private final String adUnitId;

    private InterstitialAd interstitialAd;

    /**
     * A show request sent by a view model; reload loads the next ad after this one.
     */
    public static class AdShowRequest {
        public boolean reload;
    }

    public InterstitialAdsLoader(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;

        if (!isPremium()) {
            AdsInitializer.getInstance().runWhenReady(this::loadAd);
        }
    }

    private boolean isPremium() {
        return ((MelroroApp) activity.getApplication()).getAppComponent().isPremium();
    }

    private void loadAd() {
        String unitId = Server.isTestMode() ? "ca-app-pub-3940256099942544/1033173712" : adUnitId;
        InterstitialAd.load(activity, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                logger.info("Interstitial %s loaded", adUnitId);
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                logger.warn("Interstitial %s failed to load: %s", adUnitId, loadAdError.getMessage());
                interstitialAd = null;
            }
        });
    }

    public void show() {
        show(null, false);
    }

    public void show(AdShowRequest request) {
        show(null, request.reload);
    }

    public void show(Runnable then) {
        show(then, false);
    }

    public void showAd(Runnable then) {
        show(then, false);
    }

    public void showThen(Runnable then) {
        show(then, false);
    }

    /**
     * then runs once the ad has closed or failed to show, or at once when no ad is shown.
     */
    public void show(Runnable then, boolean reload) {
        InterstitialAd ad = interstitialAd;
        if (isPremium() || ad == null || !AdFrequencyManager.getInstance().canShow(adUnitId)) {
            logger.info("No interstitial shown for %s", adUnitId);
            if (reload && ad == null && !isPremium()) {
                loadAd();
            }
            if (then != null) {
                then.run();
            }
            return;
        }

        // An interstitial shows once.
        interstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                AdFrequencyManager.getInstance().recordShown(adUnitId);
                finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                logger.warn("Interstitial %s failed to show: %s", adUnitId, adError.getMessage());
                finish();
            }

            private void finish() {
                if (reload) {
                    loadAd();
                }
                if (then != null) {
                    then.run();
                }
            }
        });
        ad.show(activity);
    }
}
