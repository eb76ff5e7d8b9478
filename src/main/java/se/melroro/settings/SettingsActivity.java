/*
 * Shows the main settings list and handles account actions from it: logging in for an anonymous
 * user, logging out, linking accounts and deleting the account, plus entries that open the
 * sub-screens. onCreate reads what AccountHelper reports about the stored account, then decides
 * which account rows are enabled and which click handlers they get. Logout and delete each go
 * through a confirmation dialog, set loggingOut and show a progress dialog. loggingOut is saved in
 * the instance state, so a recreated activity shows the progress dialog again. Deleting runs
 * clearSession in a ServerTask, which logs out and restarts on success, or resumes sync through
 * showError on failure.
 */
package se.melroro.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.misc.AndroidDatabaseActivity;

import app.ui.ActivityHelper;
import app.ui.PreferenceBaseActivity;
import app.ui.ServerTask;

public class SettingsActivity extends PreferenceBaseActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final Logging.Logger log = new Logging.Logger("Melroro.SettingsActivity");

	/**
	 * True from a confirmed logout or delete until showError clears it; it survives recreation
	 * through onSaveInstanceState and onCreate.
	 */
	private boolean loggingOut;
	/**
	 * The progress dialog shown now; replaced on each logout, delete or recreation, and dismissed
	 * in onDestroy.
	 */
	private ProgressDialog progressDialog;

	private void restartApp()
	{
		// Last step of a successful delete: opens the welcome screen with the deleted-account
		// notice turned on.
		ActivityHelper.openWelcomeWithDeletedNotice(this, true);
	}

	private void restartAppAsync()
	{
		// Success path of the delete task: logout runs first and calls restartApp when it
		// finishes, so the welcome screen opens only after logout.
		AccountHelper.logout((AppHost) getApplication(), this::restartApp);
	}

	private void showError(Exception e)
	{
		loggingOut = false;
		// The account stays, so the sync that clearSession paused goes on.
		((MelroroApp) getApplication()).getSynchronizer().unpause();
		ActivityHelper.showServerError(this, e);
	}

	private void onDeleteAccountConfirmed(DialogInterface dialog, int which)
	{
		Analytics.getInstance().modalDismissed(Analytics.ModalType.DeleteAccount, "ok");

		Server server = ((MelroroApp) getApplication()).getServer();
		Synchronizer synchronizer = ((MelroroApp) getApplication()).getSynchronizer();
		// Set before the task starts, so a recreation during the request shows the progress dialog
		// again.
		loggingOut = true;

		progressDialog = ActivityHelper.showProgress(this, R.string.settings_activity_log_out_deleting_account, "delete_account");
		// The task gets its work (pause sync, then delete on the server), a success step
		// (restartAppAsync) and a failure step that hands the error to showError.
		ServerTask serverTask = new ServerTask(synchronizer,
			() -> clearSession(synchronizer, server),
			this::restartAppAsync,
			e -> showError((Exception) e));
		serverTask.setProgressDialog(progressDialog);
		serverTask.execute();
	}

	private static void onDeleteAccountCancelled(DialogInterface dialog, int which)
	{
		Analytics.getInstance().modalDismissed(Analytics.ModalType.DeleteAccount, "cancel");
	}

	private static void onLogoutCancelled(DialogInterface dialog, int which)
	{
		Analytics.getInstance().modalDismissed(Analytics.ModalType.Logout, "cancel");
	}

	private void goToStartScreen()
	{
		ActivityHelper.openWelcome(this);
	}

	private void onLogoutConfirmed(DialogInterface dialog, int which)
	{
		Analytics.getInstance().modalDismissed(Analytics.ModalType.Logout, "ok");

		loggingOut = true;
		progressDialog = ActivityHelper.showProgress(this, R.string.settings_activity_logging_out, "logout");
		// No ServerTask on this path: AccountHelper.logout calls goToStartScreen when done, and
		// loggingOut stays true.
		AccountHelper.logout((AppHost) getApplication(), this::goToStartScreen);
	}

	/**
	 * Like the other row handlers, returning true reports the click as handled.
	 */
	private boolean onLoginClicked(Preference preference)
	{
		Analytics.getInstance().clicked("login");

		ActivityHelper.openLoginFragment(this);
		return true;
	}

	private boolean onLogoutClicked(Preference preference)
	{
		Analytics.getInstance().clicked("logout");

		showLogoutDialog();
		return true;
	}

	private boolean onLinksClicked(Preference preference)
	{
		Analytics.getInstance().clicked("link");

		startActivity(new Intent(SettingsActivity.this, LinksSettingsActivity.class));
		return true;
	}

	private boolean onDeleteAccountClicked(Preference preference)
	{
		Analytics.getInstance().clicked("delete_account");

		showDeleteAccountDialog();
		return true;
	}

	private boolean onScreensClicked(Preference preference)
	{
		Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsScreens);

		startActivity(new Intent(SettingsActivity.this, ScreensSettingsActivity.class));
		return true;
	}

	private boolean onDataCollectionClicked(Preference preference)
	{
		Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsDataCollection);

		startActivity(new Intent(SettingsActivity.this, DataCollectionSettingsActivity.class));
		return true;
	}

	private boolean onAppearanceClicked(Preference preference)
	{
		Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsAppearance);

		startActivity(new Intent(SettingsActivity.this, AppearanceSettingsActivity.class));
		return true;
	}

	private boolean onDatabaseDebugClicked(Preference preference)
	{
		Analytics.getInstance().onScreenShown(Analytics.Screen.DebugDatabaseManager);

		startActivity(new Intent(this, AndroidDatabaseActivity.class));
		// Returns false, unlike the other row handlers, so the click is reported as not handled.
		return false;
	}

	/**
	 * Sync is paused before the delete request and is not resumed here. On success the app logs
	 * out and restarts; on failure showError resumes it.
	 */
	private static void clearSession(Synchronizer synchronizer, Server server)
	{
		synchronizer.pause();
		server.deleteAccount();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// close the settings when request 13 comes back successfully
		if (requestCode == 13 && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		log.info("Creating");

		// load preferences
		setTitle(R.string.settings_title);
		addPreferencesFromResource(R.xml.main_preferences);

		if (savedInstanceState != null)
		{
			// Restores the flag so the end of onCreate can show the progress dialog again.
			loggingOut = savedInstanceState.getBoolean("isLoggingOut");
		}

		// account logic
		Preference logout = findPreference("logout");
		Preference delete = findPreference("delete_account");
		PreferenceScreen linkAccounts = (PreferenceScreen) findPreference("link");
		// Anonymous user: the logout row becomes a login entry, and linking and deletion are
		// disabled, so only the else branch attaches their click handlers.
		if (AccountHelper.hasAnonymousUid(this))
		{
			logout.setTitle(R.string.settings_activity_status_logged_out_link_account);
			logout.setSummary(R.string.settings_activity_status_logged_out_click_to_link);
			logout.setOnPreferenceClickListener(this::onLoginClicked);

			linkAccounts.setEnabled(false);
			linkAccounts.setSummary(getString(R.string.settings_activity_status_not_logged_in_description)
				+ " "
				+ getString(R.string.settings_activity_status_not_logged_in_description2));

			delete.setEnabled(false);
		}
		else
		{
			logout.setOnPreferenceClickListener(this::onLogoutClicked);

			// The summary names the account kind, checked in this order: Facebook, Google,
			// username; if none match, the summary from the XML stays.
			if (AccountHelper.hasFbAccount(this))
			{
				logout.setSummary(R.string.settings_activity_facebook_account_information);
			}
			else if (AccountHelper.hasGoogleAccount(this))
			{
				logout.setSummary(R.string.settings_activity_google_account_information);
			}
			else if (AccountHelper.hasUsername(this))
			{
				logout.setSummary(String.format(getString(R.string.settings_activity_username_account_information), AccountHelper.getUsername(this)));
			}

			linkAccounts.setOnPreferenceClickListener(this::onLinksClicked);
			delete.setOnPreferenceClickListener(this::onDeleteAccountClicked);
		}

		((PreferenceScreen) findPreference("screens")).setOnPreferenceClickListener(this::onScreensClicked);
		((PreferenceScreen) findPreference("data_collection")).setOnPreferenceClickListener(this::onDataCollectionClicked);
		((PreferenceScreen) findPreference("appearance")).setOnPreferenceClickListener(this::onAppearanceClicked);

		// The database debug row is not in the XML; it is added at runtime, and only for admin
		// users.
		if (((MelroroApp) getApplication()).isAdminUser())
		{
			Preference databaseDebug = new Preference(this);
			databaseDebug.setTitle(R.string.settings_debug_android_database_manager);
			databaseDebug.setOnPreferenceClickListener(this::onDatabaseDebugClicked);
			getPreferenceScreen().addPreference(databaseDebug);
		}

		if (loggingOut)
		{
			// Recreated during a logout or delete: the logging-out text shows in both cases,
			// because only the flag is saved.
			progressDialog = ActivityHelper.showProgress(this, R.string.settings_activity_logging_out, "logout");
		}
	}

	@Override
	protected void onDestroy()
	{
		log.info("Destroying");

		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}

		super.onDestroy();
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
		// The listener is registered only while resumed, paired with onResume; the callback itself
		// is empty.
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.getInstance().navigateTo(Analytics.Screen.Settings, this);
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("isLoggingOut", loggingOut);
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

	public void showDeleteAccountDialog()
	{
		// No dialog is shown once the activity is finishing.
		if (!isFinishing())
		{
			Analytics.getInstance().onModalShown(Analytics.ModalType.DeleteAccount);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.settings_activity_log_out_delete_account_dialog_title)
				.setMessage(R.string.settings_activity_log_out_delete_account_dialog_body)
				.setNegativeButton(android.R.string.ok, this::onDeleteAccountConfirmed)
				.setPositiveButton(android.R.string.cancel, SettingsActivity::onDeleteAccountCancelled);
			builder.show();
		}
	}

	public void showLogoutDialog()
	{
		if (!isFinishing())
		{
			Analytics.getInstance().onModalShown(Analytics.ModalType.Logout);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Either button dismisses the dialog; only OK starts the logout.
			builder.setTitle(R.string.settings_activity_log_out_dialog_title)
				.setMessage(R.string.settings_activity_log_out_dialog_body)
				.setPositiveButton(android.R.string.ok, this::onLogoutConfirmed)
				.setNegativeButton(android.R.string.cancel, SettingsActivity::onLogoutCancelled);
			builder.show();
		}
	}
}
