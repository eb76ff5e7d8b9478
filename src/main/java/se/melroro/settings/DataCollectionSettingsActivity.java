/*
 * Shows the data collection preferences from R.xml.datacollection_settings: a bug-report
 * preference and an analytics preference. A click on the bug-report preference is counted. A
 * change to the analytics preference is counted first, and then the new Boolean value is passed to
 * Analytics.setEnabled. Every resume reports the screen to Analytics, and the Up button finishes
 * the activity.
 */
package se.melroro.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Analytics;

import app.ui.PreferenceBaseActivity;

public class DataCollectionSettingsActivity extends PreferenceBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logging.Logger logger = new Logging.Logger("Melroro.DataCollectionSettingsActivity");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.debug("Creating");

        final MelroroApp app = (MelroroApp)getApplication();

        setTitle(R.string.pref_dataCollection_title);
        addPreferencesFromResource(R.xml.datacollection_settings);

        findPreference("acra.enable").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.getInstance().clicked("bugreports");
                return true;
            }
        });

        // The change listener runs before the value is saved, so Analytics is switched at the
        // moment of the change rather than on the next read of the preference.
        findPreference("analytics_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Analytics.getInstance().clicked("analytics");
                // The cast assumes a two-state preference, whose new value is a Boolean; returning
                // true lets that value be saved.
                Analytics.getInstance().setEnabled((Boolean)newValue);
                return true;
            }
        });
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

        Analytics.getInstance().navigateTo(Analytics.Screen.SettingsDataCollection, this);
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
