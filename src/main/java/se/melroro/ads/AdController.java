/*
 * Places one ad in an activity's container view: either a mobile ads banner or, when the message
 * provider returns a message, a WebView that loads the message URL. showAd returns early for
 * ad-free or premium users, finds the container, and on the banner path reserves space with an
 * empty image placeholder before loading the banner once the ads initializer is ready. When the
 * banner arrives it takes the placeholder's place. clearAds removes and destroys both views, but
 * only for premium users. The container, views and current message are kept in fields that these
 * steps share.
 */
package se.melroro.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Random;
import java.util.UUID;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;

public class AdController {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.AdActivityHelper");

    private final Activity activity;
    private final String adUnitId;

    /**
     * Set by showAd; the ad listener and clearAds read it, so showAd has to run first.
     */
    private ViewGroup container;
    private AdView adView;
    private WebView webView;
    /**
     * Non-null only between adding the placeholder and the first successful load; onAdLoaded uses
     * it as the signal to swap in the banner.
     */
    private ImageView placeholder;
    private AdMessageProvider.AdMessage adConfig;

    /**
     * Drives the random choice of a collapsible banner in loadAd.
     */
    private Random random;

    public AdController(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        random = new Random();
    }

    /**
     * Creates a fresh AdView on each call, chooses the unit id and request extras, then starts an
     * asynchronous load whose outcome arrives through the listener.
     */
    private void loadAd(Activity activity) {
        adView = new AdView(activity);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                logger.info("AdListener: ad closed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                logger.warn("AdListener: Failed to load ad, " + adError.toString());
            }

            @Override
            public void onAdLoaded() {
                logger.info("AdListener: ad loaded");

                // The banner is attached only while a placeholder is still waiting; a later load
                // callback finds no placeholder and leaves the view tree as it is.
                if (placeholder != null) {
                    container.removeView(placeholder);
                    placeholder = null;
                    container.addView(adView);
                }
            }

            @Override
            public void onAdOpened() {
                logger.info("AdListener: ad opened");
            }
        });

        AdRequest.Builder builder = new AdRequest.Builder();

        String resolvedAdUnitId = adUnitId != null ? adUnitId : "YOUR_BANNER_AD_UNIT_ID";
        int collapsibleTypeFrequencyMins = ((MelroroApp) activity.getApplication()).getConfiguration().getCollapsibleBannerAdFreqMins();
        // Zero disables collapsible banners, one asks for one every time, and any other N gives a
        // one-in-N chance; for N = 4, nextInt(4) returns 0 to 3, so about a quarter of loads
        // request a collapsible banner.
        if (collapsibleTypeFrequencyMins != 0 && (collapsibleTypeFrequencyMins == 1 || random.nextInt(collapsibleTypeFrequencyMins) == 0)) {
            logger.info("Requesting collapsible ad");
            Bundle extras = new Bundle();
            extras.putString("collapsible", "bottom");
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());
            // The extras ask for a banner that collapses at the bottom, tagged with a fresh random
            // request id on each load.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            resolvedAdUnitId = "YOUR_COLLAPSIBLE_BANNER_AD_UNIT_ID";
        } else {
            // Test mode swaps in a fixed test unit id only for normal banners; the collapsible
            // path keeps its own id.
            if (Server.isTestMode()) {
                resolvedAdUnitId = "ca-app-pub-3940256099942544/6300978111";
            }
        }

        adView.setAdUnitId(resolvedAdUnitId);

        // The size has to be set on the view before loadAd is called.
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);

        // A failure while building or starting the request is logged and reported instead of being
        // thrown to the caller.
        try {
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        } catch (Exception e) {
            logger.error(e, "Could not load ad");
            CrashReporter.getInstance().recordException(e);
        }
    }

    /**
     * Converts the screen width to density-independent pixels: 1080 pixels at density 2.625 gives
     * (int)(1080 / 2.625) = 411, which is passed to the anchored adaptive size for the current
     * orientation.
     */
    private AdSize createAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int)(widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private void reloadAd() {
        loadAd(activity);
    }

    /**
     * Does nothing unless the user is premium, so a free user's ads stay in place.
     */
    public void clearAds() {
        if (((MelroroApp) activity.getApplication()).getAppComponent().isPremium()) {
            if (adView != null) {
                container.removeView(adView);
                adView.destroy();
                adView = null;
            }
            if (webView != null) {
                container.removeView(webView);
                webView.destroy();
                webView = null;
            }
        }
    }

    public void showAd() {
        // Checked before any view lookup, so ad-free or premium activities never touch the
        // container.
        if (((MelroroApp) activity.getApplication()).getConfiguration().isAdFree() || ((MelroroApp) activity.getApplication()).getAppComponent().isPremium()) {
            return;
        }

        // Looked up on every call; falls back to the parent of the list view when the activity has
        // no container view.
        container = (LinearLayout)activity.findViewById(R.id.container);
        if (container == null) {
            container = (ViewGroup) activity.findViewById(android.R.id.list).getParent();
        }

        // A banner already exists, so nothing more is added.
        if (adView != null) {
            return;
        }

        adConfig = AdMessageProvider.getInstance().getMessage(activity);
        if (adConfig == null) {
            if (webView == null) {
                // The placeholder holds the banner's expected height, so the layout does not jump
                // when the banner replaces it.
                placeholder = new ImageView(activity);

                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        createAdSize().getHeightInPixels(activity)
                );
                container.addView(placeholder, params);

                // runWhenReady defers reloadAd until ads initialization has finished.
                AdsInitializer.getInstance().runWhenReady(this::reloadAd);
            }
        } else {
            // The WebView is created once and reused; later calls only make it visible and load
            // the message again.
            if (webView == null) {
                try {
                    webView = new WebView(activity);

                    int height = (int) activity.getResources().getDimension(2131165314);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            height
                    );
                    webView.setLayoutParams(params);

                    container.addView(webView);
                } catch (Exception e) { // Make sure we don't crash
                    logger.error(e, "Failed to inflate WebView");
                }
            }

            if (webView != null) {
                webView.setVisibility(View.VISIBLE);

                final AdMessageProvider.AdMessage message = adConfig;
                // Posted to the current thread's handler, so the page load and touch setup run
                // after this call returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(message.url);

                        webView.getSettings().setJavaScriptEnabled(true);

                        webView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                // On finger up, the click is logged under the message id and the
                                // message action runs, and returning false lets the WebView handle
                                // that event. Every other touch event returns true and is
                                // consumed, so the page receives only the up events.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    Analytics.getInstance().clickedWithoutScreen("message_" + message.id);
                                    if (message.onClick != null) {
                                        message.onClick.run();
                                    }
                                    return false;
                                }
                                return true;
                            }
                        });
                    }
                });
            }
        }
    }
}
