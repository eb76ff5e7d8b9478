/*
 * Chooses between the light and dark app theme. init builds the single instance. Only a premium
 * user gets the saved "theme" preference; anyone else stays light. applyTheme sets the dark flag
 * that applyTo reads when an activity sets its theme, and it can also switch AppCompat's default
 * night mode. Premium changes are handled on the main thread.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import premium.billing.BillingHelper;

import se.melroro.R;
import se.melroro.common.misc.Logging;

public class ThemeManager {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.ThemeManager");

    private static ThemeManager instance;

    private Context context;

    private boolean premium;
    private boolean dark;

    private ThemeManager(Context context, BillingHelper billingHelper) {
        LOG.debug("Initializing");
        this.context = context.getApplicationContext();

        premium = billingHelper.isPremium();
        if (premium) {
            // At startup the saved preference also sets the night mode.
            applySavedTheme(true);
        } else {
            dark = false;
        }
    }

    public static void init(Context context, BillingHelper billingHelper) {
        instance = new ThemeManager(context, billingHelper);
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    private void onPremiumChanged(boolean premium) {
        LOG.debug("Premium status changed");
        if (premium) {
            // When premium is gained later, only the dark flag follows the saved preference; the
            // night mode is left as it is.
            applySavedTheme(false);
        } else {
            dark = false;
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void applySavedTheme(boolean applyToActivities) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefValue = preferences.getString("theme", null);
        applyTheme(prefValue, applyToActivities);
    }

    private void applyTheme(String pref, boolean applyToActivities) {
        // Null means nothing was saved and is treated like "system": it follows the system night
        // setting and sets dark to true.
        if (pref == null || pref.equals("system")) {
            dark = true;
            if (applyToActivities) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
        } else if (pref.equals("dark")) {
            dark = true;
            if (applyToActivities) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else {
            if (applyToActivities) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            dark = false;
        }
    }

    public void onThemePreferenceChanged(String pref) {
        LOG.debug("Theme preference changed to %s", pref);
        applyTheme(pref, true);
    }

    public void setPremium(boolean premium) {
        if (this.premium != premium) {
            this.premium = premium;

            // premium is updated before scheduling and the lambda captures the new value, so a
            // repeated identical call queues nothing.
            AndroidSchedulers.mainThread().scheduleDirect(() -> onPremiumChanged(premium));
        }
    }

    public void applyTo(Activity activity) {
        activity.setTheme(dark ? R.style.MelroroThemeDark : R.style.MelroroTheme);
    }
}
