/*
 * Fills the login event payload with the login type in snake case, e.g. AccessToken as
 * access_token, together with the was_anonymous and is_new_user flags that logLogin passes in, all
 * sent as text.
 */
package se.melroro.common.misc;

import org.json.JSONException;
import org.json.JSONObject;

class LoginPayload implements Analytics.PayloadBuilder {
    final Analytics analytics;
    final Analytics.LoginType loginType;
    final boolean wasAnonymous;
    final boolean isNewUser;

    LoginPayload(Analytics analytics, Analytics.LoginType loginType, boolean wasAnonymous, boolean isNewUser) {
        this.analytics = analytics;
        this.loginType = loginType;
        this.wasAnonymous = wasAnonymous;
        this.isNewUser = isNewUser;
    }

    public void populate(JSONObject jsonObject) throws JSONException {
        jsonObject.put("login_type", Analytics.toSnakeCase(loginType));
        jsonObject.put("was_anonymous", wasAnonymous);
        jsonObject.put("is_new_user", isNewUser);
    }
}
