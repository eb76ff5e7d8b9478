/*
 * Shows the visit settings from R.xml.visit_preferences: vibration, keeping the screen on, showing
 * when locked, and the check method. A click on any of these rows only records analytics. The two
 * screen checkboxes get defaults from SecurePreferences and are then set from the stored values,
 * with the same fallbacks. The check-method list is disabled when Google Play services are not
 * available.
 */
package se.melroro.settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.SecurePreferences;

import app.ui.PreferenceBaseActivity;

public class VisitSettingsActivity extends PreferenceBaseActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final Logging.Logger log = new Logging.Logger("Melroro.VisitSettingsActivity");

	/**
	 * The row click handlers each only log the click and return true to mark it handled.
	 */
	private static boolean onVibrationClicked(Preference preference)
	{
		Analytics.getInstance().clicked("check_vibration");

		return true;
	}

	private static boolean onScreenAlwaysOnClicked(Preference preference)
	{
		Analytics.getInstance().clicked("screen_always_on");

		return true;
	}

	private static boolean onShowWhenLockedClicked(Preference preference)
	{
		Analytics.getInstance().clicked("show_when_locked");

		return true;
	}

	private static boolean onCheckMethodClicked(Preference preference)
	{
		Analytics.getInstance().clicked("check_method");

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		log.info("Creating");

		MelroroApp application = (MelroroApp) getApplication();

		// load preferences
		setTitle(R.string.visit_settings_title);
		addPreferencesFromResource(R.xml.visit_preferences);

		CheckBoxPreference vibration = (CheckBoxPreference) findPreference("check_vibration_enabled");
		vibration.setOnPreferenceClickListener(VisitSettingsActivity::onVibrationClicked);

		CheckBoxPreference pref = (CheckBoxPreference) findPreference("visit_screen_always_on");
		// Fallback used when nothing is stored; the same value is used again at the end of
		// onCreate.
		pref.setDefaultValue(SecurePreferences.supportsEncryption());
		pref.setOnPreferenceClickListener(VisitSettingsActivity::onScreenAlwaysOnClicked);

		CheckBoxPreference pref2 = (CheckBoxPreference) findPreference("visit_screen_show_when_locked");
		pref2.setDefaultValue(SecurePreferences.isNotApi28());
		pref2.setOnPreferenceClickListener(VisitSettingsActivity::onShowWhenLockedClicked);

		ListPreference preference = (ListPreference) findPreference("visit_check_method");
		preference.setOnPreferenceClickListener(VisitSettingsActivity::onCheckMethodClicked);
		// Any result other than SUCCESS disables the list and swaps in a summary for that case.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application) != ConnectionResult.SUCCESS)
		{
			preference.setSummary(R.string.visit_check_method_summary_no_google_play_services);
			preference.setEnabled(false);
			// With this false, the row still looks enabled even though the preference is disabled.
			preference.setShouldDisableView(false);
		}

		// The defaults above were set after the rows were loaded from XML, so each checked state
		// is set here from the stored value, with the same fallbacks.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		pref2.setChecked(sharedPreferences.getBoolean("visit_screen_show_when_locked", SecurePreferences.isNotApi28()));
		pref.setChecked(sharedPreferences.getBoolean("visit_screen_always_on", SecurePreferences.supportsEncryption()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up button: records analytics and finishes; returning true keeps the base class
				// from handling it too.
				Analytics.getInstance().onResume();
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.getInstance().navigateTo(Analytics.Screen.SettingsVisit, this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	@Override
	protected void onStart()
	{
		log.info("Starting");
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		log.info("Stopping");
		super.onStop();
	}
}
