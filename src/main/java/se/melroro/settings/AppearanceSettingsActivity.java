/*
 * Shows the appearance preferences from R.xml.appearance_settings: a theme choice and a text size
 * choice, both limited to premium users. The theme also needs Android 10 (API level Q) or newer.
 * Below that level, the theme is disabled with an unsupported summary; for non-premium users it is
 * disabled with a premium-feature summary. When a preference is enabled, a change goes to
 * ThemeManager or FontScaleManager and is accepted, and each click is reported to Analytics. Every
 * resume reports the screen to Analytics, and the Up button finishes the activity.
 */
package se.melroro.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Analytics;

import app.ui.FontScaleManager;
import app.ui.PreferenceBaseActivity;
import app.ui.ThemeManager;

public class AppearanceSettingsActivity extends PreferenceBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logging.Logger logger = new Logging.Logger("Melroro.AppearanceSettingsActivity");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("Creating");

        final MelroroApp app = (MelroroApp)getApplication();

        setTitle(R.string.pref_appearance_title);
        addPreferencesFromResource(R.xml.appearance_settings);

        ListPreference themePreference = (ListPreference)findPreference("theme");
        // The version is checked first, so below Q the premium state never changes the theme row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!app.getAppComponent().isPremium()) {
                themePreference.setSummary(R.string.app_premiumfeature);
                themePreference.setEnabled(false);
                // setShouldDisableView(false) keeps the disabled row drawn like an enabled one, so
                // the summary stays readable while changes are refused.
                themePreference.setShouldDisableView(false);
            }
            else {
                // Devices whose lowercased manufacturer name has this prefix get a warning
                // summary, but the preference stays usable.
                if (Build.MANUFACTURER.toLowerCase().startsWith("xiaomi")) {
                    themePreference.setSummary(R.string.app_xiaomi_error);
                }

                themePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The cast holds because a ListPreference delivers its chosen entry value
                        // as a String.
                        ThemeManager.getInstance().onThemePreferenceChanged((String)newValue);
                        // Returning true lets the preference store the new value; false would
                        // reject it.
                        return true;
                    }
                });
                themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Analytics.getInstance().clicked("theme");
                        return false;
                    }
                });
            }
        }
        else {
            themePreference.setSummary(R.string.app_error_unsupported);
            themePreference.setEnabled(false);
            themePreference.setShouldDisableView(false);
        }

        ListPreference textsizePreference = (ListPreference)findPreference("textsize");
        // Text size depends on premium alone, with no version check.
        if (!app.getAppComponent().isPremium()) {
            textsizePreference.setSummary(R.string.app_premiumfeature_textsize);
            textsizePreference.setEnabled(false);
            textsizePreference.setShouldDisableView(false);
        }
        else {
            textsizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Applied as soon as it is chosen, before the activity is left.
                    FontScaleManager.getInstance().applyTextSize((String)newValue);
                    return true;
                }
            });
            textsizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Analytics.getInstance().clicked("textsize");
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Analytics.getInstance().onResume();
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.SettingsAppearance, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    @Override
    protected void onStart() {
        logger.debug("Starting");

        super.onStart();
    }

    @Override
    protected void onStop() {
        logger.debug("Stopping");

        super.onStop();
    }
}
