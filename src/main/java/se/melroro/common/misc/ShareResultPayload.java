/*
 * Adds the boolean is_success to the shared_link event payload, which sendEvent then sends as the
 * text true or false.
 */
package se.melroro.common.misc;

import org.json.JSONException;
import org.json.JSONObject;

class ShareResultPayload implements Analytics.PayloadBuilder {
    final Analytics analytics;
    final boolean success;

    ShareResultPayload(Analytics analytics, boolean success) {
        this.analytics = analytics;
        this.success = success;
    }

    public void populate(JSONObject jsonObject) throws JSONException {
        jsonObject.put("is_success", success);
    }
}
