/*
 * Keeps the login state in the private Melroro.se SharedPreferences and hands it to Server. Three
 * kinds of login are stored: an access token, a username with password, or an anonymous uid with
 * password, plus flags for Facebook and Google accounts. Methods that store a new username,
 * anonymous uid or Google account first clear stored credentials, so an older kind does not
 * linger. logout hands a cleanup that clears credentials and user info to the executor's shutdown.
 */
package se.melroro.common.misc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;

public abstract class AccountHelper {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.AccountHelper");

    /**
     * Does nothing when the server already has credentials; otherwise the access token wins over
     * username and password, which win over the anonymous uid, and both of those need the shared
     * password key. Returns true in every case.
     */
    public static boolean loginFromPreferences(Context context, Server server) {
        if (!server.hasCredentials()) {
            SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
            if (prefs.contains("access_token")) {
                server.setAccessToken(prefs.getString("access_token", null));
            } else if (prefs.contains("username") && prefs.contains("password")) {
                server.setEmailCredentials(prefs.getString("username", ""), prefs.getString("password", ""));
            } else if (prefs.contains("anonymous_uid") && prefs.contains("password")) {
                server.setAnonymousCredentials(prefs.getString("anonymous_uid", ""), prefs.getString("password", ""));
            }
        }
        return true;
    }

    public static String getContactEmail(Activity context) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        return prefs.contains("contact_email") ? prefs.getString("contact_email", null) : null;
    }

    public static String getUsername(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        return prefs.getString("username", null);
    }

    public static boolean hasAnonymousUid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        return prefs.contains("anonymous_uid");
    }

    public static boolean hasUsername(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        return prefs.contains("username");
    }

    public static boolean hasFbAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        return prefs.contains("fb_has_account");
    }

    public static boolean hasGoogleAccount(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        return prefs.contains("g_has_account");
    }

    /**
     * True when the server has credentials or any identity key is stored; the Facebook and Google
     * flags and the password are not checked.
     */
    public static boolean isLoggedIn(Context context, Server server) {
        boolean isLoggedIn = server.hasCredentials();
        if (!isLoggedIn) {
            SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
            isLoggedIn |= prefs.contains("username") || prefs.contains("anonymous_uid") || prefs.contains("access_token");
        }
        return isLoggedIn;
    }

    /**
     * Clears the stored user info as well as credentials before telling the host and finally
     * running the caller's callback.
     */
    private static void logoutCleanup(AppHost host, Runnable callback) {
        clearCredentials(host.getApplicationContext(), true);
        host.onLogout();
        callback.run();
    }

    public static void logout(AppHost host, final Runnable callback) {
        LOG.info("User logged out!");
        Analytics.getInstance().logoutPublic();
        // The cleanup is passed as the shutdown callback, so the executor decides when the
        // preferences are cleared and the callback runs.
        host.getExecutor().shutdown(() -> logoutCleanup(host, callback));
    }

    /**
     * With resetInfo false, the real name and the admin and premium flags survive, which lets the
     * save methods switch login kind without losing user info. contact_email and
     * created_new_account are never removed here.
     */
    public static void clearCredentials(Context context, boolean resetInfo) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("access_token");
        editor.remove("username");
        editor.remove("password");
        editor.remove("anonymous_uid");
        editor.remove("fb_has_account");
        editor.remove("g_has_account");
        if (resetInfo) {
            editor.remove("real_name");
            editor.remove("user_is_admin");
            editor.remove("user_has_premium");
        }
        // commit writes synchronously, so the keys are gone before the secure store is touched and
        // before the method returns.
        editor.commit();

        // The secure store is wiped entirely; any failure there is only logged, since the plain
        // preferences are already committed.
        try {
            SharedPreferences securePreferences = SecurePreferences.getSecurePreferences(context);
            SharedPreferences.Editor securePreferencesEditor = securePreferences.edit();
            securePreferencesEditor.clear();
            securePreferencesEditor.commit();
        } catch (Exception e) {
            LOG.error(e, "Could not access credentials");
        }
    }

    public static void saveAccessToken(Context context, String accessToken) {
        saveAccessTokenWithFlag(context, accessToken, null);
    }

    /**
     * Does not clear other credentials, but loginFromPreferences reads access_token before any
     * other key. A null flag leaves created_new_account as it was.
     */
    public static void saveAccessTokenWithFlag(Context context, String accessToken, Boolean createdNewAccount) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("access_token", accessToken);
        if (createdNewAccount != null) {
            editor.putBoolean("created_new_account", createdNewAccount);
        }

        editor.apply();
    }

    public static void saveContactEmail(Context context, String username) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("contact_email", username);
        editor.apply();
    }

    public static void saveAnonymousUid(Context context, String anonymousUid) {
        // Clearing first, and committing that clear, keeps the new key from being removed along
        // with the old credentials.
        clearCredentials(context, false);

        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("anonymous_uid", anonymousUid);
        editor.apply();
    }

    /**
     * Only stores a flag, not a token. The contact email is kept only when given; the real name is
     * always written, and a null real name removes the key, as SharedPreferences does for a null
     * string.
     */
    public static void saveGoogleAccount(Activity context, String realName, String contactEmail) {
        clearCredentials(context, false);

        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("g_has_account", true);
        editor.apply();

        if (contactEmail != null) {
            saveContactEmail(context, contactEmail);
        }

        saveRealName(context, realName);
    }

    /**
     * Stores only the username; loginFromPreferences uses it only alongside a stored password.
     */
    public static void saveUsername(Activity context, String username) {
        clearCredentials(context, false);

        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("username", username);
        editor.apply();
    }

    public static void saveRealName(Context context, String realName) {
        SharedPreferences prefs = context.getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("real_name", realName);
        editor.apply();
    }

    /**
     * The admin flag is both stored and pushed to the host; premium goes only to the host and
     * analytics, not to the preferences.
     */
    public static void saveUserInfo(AppHost host, ServerModels.Me me) {
        SharedPreferences prefs = host.getApplicationContext().getSharedPreferences("Melroro.se", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("user_is_admin", me.isAdmin);
        host.setAdmin(me.isAdmin);
        editor.apply();

        host.setPremium(me.hasPremium);
        if (me.hasPremium) {
            LOG.debug("User has premium");
        }

        Analytics.getInstance().setPremium(me.hasPremium);
    }
}
