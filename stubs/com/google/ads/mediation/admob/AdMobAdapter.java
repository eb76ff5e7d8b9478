// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): banner,
// native and interstitial loads report onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.ads.mediation.admob;

/** Only named as the key of the AdMob network extras. */
public class AdMobAdapter {
}
