/*
 * Parses a URL and upgrades an http scheme to https. Null input, or a URL without a scheme, gives
 * null.
 */
package app.ui;

import android.net.Uri;

public abstract class UriHelper {
    public static Uri toSecureUri(String url) {
        if (url == null) {
            return null;
        } else {
            Uri uri = Uri.parse(url);
            if (uri == null || uri.getScheme() == null) {
                return null;
            } else {
                if (uri.getScheme().equals("http")) {
                    uri = uri.buildUpon().scheme("https").build();
                }
                return uri;
            }
        }
    }
}
