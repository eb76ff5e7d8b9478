/*
 * Adds the boolean is_success to the contact_selected event payload, which sendEvent then sends as
 * the text true or false.
 */
package se.melroro.common.misc;

import org.json.JSONException;
import org.json.JSONObject;

class ContactResultPayload implements Analytics.PayloadBuilder {
    final Analytics analytics;
    final boolean success;

    ContactResultPayload(Analytics analytics, boolean success) {
        this.analytics = analytics;
        this.success = success;
    }

    public void populate(JSONObject jsonObject) throws JSONException {
        jsonObject.put("is_success", success);
    }
}
