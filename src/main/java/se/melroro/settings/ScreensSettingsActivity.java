/*
 * Shows the screens settings loaded from XML. The "visit" entry opens VisitSettingsActivity and
 * the alarm sound entry records a click. Navigation and analytics are reported on resume, and
 * lifecycle steps are logged.
 */
package se.melroro.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.MenuItem;

import app.ui.PreferenceBaseActivity;

import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class ScreensSettingsActivity extends PreferenceBaseActivity {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.ScreensSettingsActivity");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("Creating");

        setTitle(R.string.pref_screen_screens);
        addPreferencesFromResource(R.xml.screens_preferences);

        ((PreferenceScreen)findPreference("visit")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsVisit);

                Intent intent = new Intent(ScreensSettingsActivity.this, VisitSettingsActivity.class);
                startActivity(intent);
                return true;
            }
        });

        ((RingtonePreference)findPreference("alarm_ringtone")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.getInstance().clicked("recipe_timer_sound");
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        LOG.debug("Destroying");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home/up finishes the screen after the Analytics call; other menu items go to the base
        // class.
        if( item.getItemId() == android.R.id.home ) {
            Analytics.getInstance().onResume();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, including the return from the visit settings screen.
        Analytics.getInstance().navigateTo(Analytics.Screen.SettingsScreens, this);
    }

    @Override
    protected void onStart() {
        LOG.debug("Starting");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LOG.debug("Stopping");
        super.onStop();
    }
}
