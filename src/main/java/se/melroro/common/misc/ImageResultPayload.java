/*
 * Adds the boolean is_success to the image_taken event payload, which sendEvent then sends as the
 * text true or false.
 */
package se.melroro.common.misc;

import org.json.JSONException;
import org.json.JSONObject;

class ImageResultPayload implements Analytics.PayloadBuilder {
    final Analytics analytics;
    final boolean success;

    ImageResultPayload(Analytics analytics, boolean success) {
        this.analytics = analytics;
        this.success = success;
    }

    public void populate(JSONObject jsonObject) throws JSONException {
        jsonObject.put("is_success", success);
    }
}
