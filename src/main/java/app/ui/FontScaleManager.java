/*
 * Holds one app-wide text scale multiplier that is applied on top of the system font scale. init
 * builds the single instance. The multiplier comes from the saved "textsize" preference only while
 * the user is premium; otherwise it is 1.0. setPremium and applyTextSize change the multiplier
 * later, and getFontScale reads it.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import premium.billing.BillingHelper;

import se.melroro.common.misc.Logging;

public class FontScaleManager {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.FontScaleManager");

    private static FontScaleManager instance;

    private Context context;

    private boolean premium;
    private float scale;

    private FontScaleManager(Context context, BillingHelper billingHelper) {
        LOG.debug("Initializing");
        this.context = context.getApplicationContext();

        premium = billingHelper.isPremium();
        if (premium) {
            loadSavedScale();
        } else {
            scale = 1.0f;
        }
    }

    public static void init(Context context, BillingHelper billingHelper) {
        instance = new FontScaleManager(context, billingHelper);
    }

    public static FontScaleManager getInstance() {
        return instance;
    }

    private void loadSavedScale() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefValue = preferences.getString("textsize", null);
        applyTextSize(prefValue);
    }

    public float getFontScale() {
        // Example: a system scale of 1.15 with "largest" gives 1.15 × 1.25 ≈ 1.44.
        float fontScale = context.getResources().getConfiguration().fontScale;
        return fontScale * scale;
    }

    public void setPremium(boolean premium) {
        // Only a real change reloads or resets the scale; passing the current status again does
        // nothing.
        if (this.premium != premium) {
            this.premium = premium;

            LOG.debug("Premium status changed");
            if (premium) {
                loadSavedScale();
            } else {
                scale = 1.0f;
            }
        }
    }

    /**
     * Any other value maps to 1.0, including null when nothing is saved. There is no premium check
     * here.
     */
    public void applyTextSize(String pref) {
        if ("larger".equals(pref)) {
            scale = 1.1f;
        } else if ("largest".equals(pref)) {
            scale = 1.25f;
        } else {
            scale = 1.0f;
        }
    }
}
