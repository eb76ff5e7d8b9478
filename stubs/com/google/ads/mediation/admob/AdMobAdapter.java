// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): it loads no
// ad; every load reports onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.ads.mediation.admob;

/** Only named as the key of the AdMob network extras. */
public class AdMobAdapter {
}
