package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import se.melroro.R;

/**
 * The "what's new" dialog: the version history text, shown once per app version to users who
 * used an earlier version.
 */
public class VersionHistoryDialog {
    private final Context context;
    private final SharedPreferences preferences;
    private final int currentVersion;

    public VersionHistoryDialog(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;

        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        currentVersion = version;
    }

    public boolean wasShown() {
        return preferences.getInt("version_history_shown", -1) == currentVersion;
    }

    /**
     * Only a user who opened the app before gets the news; a new install has nothing to compare.
     */
    public boolean isEligible() {
        return preferences.contains("last_opened");
    }

    public boolean hasNewVersion() {
        return context.getString(R.string.version_history_text).length() != 0;
    }

    public AlertDialog createDialog() {
        preferences.edit().putInt("version_history_shown", currentVersion).apply();

        return new AlertDialog.Builder(context)
                .setTitle(R.string.help_version_history)
                .setMessage(R.string.version_history_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
