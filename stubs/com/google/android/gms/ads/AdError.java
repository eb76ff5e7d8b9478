// Stand-in for the Google Mobile Ads SDK (an outside ad service that cannot run here): banner,
// native and interstitial loads report onAdFailedToLoad, so the app takes its no-ad paths.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
