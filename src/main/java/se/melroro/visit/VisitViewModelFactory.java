/*
 * Builds the VisitViewModel shared by the visit activity and its fragment, handing it the parsed
 * list request, app-wide singletons, the vibrator, a new ServerConnection, the computation
 * scheduler, default shared preferences and the app component.
 */
package se.melroro.visit;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.listitem.ItemListRequest;
import app.listitem.VisitViewModel;

import se.melroro.MelroroApp;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.ServerConnection;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.StepCounter;
import se.melroro.common.misc.WifiScanner;

class VisitViewModelFactory implements ViewModelProvider.Factory {
	MelroroApp app;
	Intent intent;

	/**
	 * Keeps the application and the intent, not the activity, so the model it builds holds no
	 * reference to the activity.
	 */
	public VisitViewModelFactory(FragmentActivity parent, Intent intent) {
		this.app = (MelroroApp) parent.getApplication();
		this.intent = intent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public VisitViewModel create(Class modelClass) {
		// modelClass is not consulted; whatever class is asked for, a VisitViewModel is returned.
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The list request is the ".input" string extra parsed with the shared Gson; with no such
		// extra, fromJson gets null and returns null.
		ItemListRequest itemListRequest = JsonSerializer.getInstance().getGson().fromJson(
				intent.getStringExtra(".input"), ItemListRequest.class);
		return new VisitViewModel(app, itemListRequest,
				Analytics.getInstance(), vibrator, WifiScanner.getInstance(), StepCounter.getInstance(),
				new ServerConnection(app.getApplicationContext()), io.reactivex.rxjava3.schedulers.Schedulers.computation(),
				PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext()),
				app.getAppComponent());
	}
}
