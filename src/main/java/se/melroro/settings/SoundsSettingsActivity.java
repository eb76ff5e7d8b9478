/*
 * Settings screen for sounds: sets its title, records analytics when shown and closes on the Up
 * button, with an empty preference-change callback.
 */
package se.melroro.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

import app.ui.PreferenceBaseActivity;

public class SoundsSettingsActivity extends PreferenceBaseActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final Logging.Logger log = new Logging.Logger("Melroro.SoundsSettingsActivity");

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

		setTitle(R.string.settings_sounds_title);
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
		// Here the analytics screen is recorded before super.onResume, the reverse of the order
		// the other settings screens use.
		Analytics.getInstance().navigateTo(Analytics.Screen.SettingsSounds, this);
		super.onResume();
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
