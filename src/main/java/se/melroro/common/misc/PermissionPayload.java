/*
 * Fills the permission_request event payload with the permission type in snake case, e.g.
 * FacebookFriends as facebook_friends, and whether it was granted, both sent as text.
 */
package se.melroro.common.misc;

import org.json.JSONException;
import org.json.JSONObject;

class PermissionPayload implements Analytics.PayloadBuilder {
    final Analytics analytics;
    final Analytics.PermissionType permissionType;
    final boolean granted;

    PermissionPayload(Analytics analytics, Analytics.PermissionType permissionType, boolean granted) {
        this.analytics = analytics;
        this.permissionType = permissionType;
        this.granted = granted;
    }

    public void populate(JSONObject jsonObject) throws JSONException {
        jsonObject.put("type", Analytics.toSnakeCase(permissionType));
        jsonObject.put("granted", granted);
    }
}
