/*
 * Adds is_newly_installed to the start event that the tracker sends on startup, taking the flag
 * passed to the Analytics constructor.
 */
package se.melroro.common.misc;

import org.json.JSONException;
import org.json.JSONObject;

class InstallPayload implements Analytics.PayloadBuilder {
    final Analytics analytics;
    final boolean newlyInstalled;

    InstallPayload(Analytics analytics, boolean newlyInstalled) {
        this.analytics = analytics;
        this.newlyInstalled = newlyInstalled;
    }

    public void populate(JSONObject jsonObject) throws JSONException {
        jsonObject.put("is_newly_installed", newlyInstalled);
    }
}
