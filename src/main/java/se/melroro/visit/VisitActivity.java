/*
 * Hosts the in-store visit screen around a VisitFragment. onCreate builds the VisitViewModel from
 * the launching intent, adds a refresh FAB and a custom toolbar view, applies two window
 * preferences and listens for changes to them until onDestroy unregisters the listener. When the
 * app component enables immersive mode, gaining focus hides the system bars on this window, and
 * losing it tries to hide them on whichever window is topmost.
 */
package se.melroro.visit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProviders;

import app.listitem.VisitViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;

import se.melroro.R;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.SecurePreferences;

import app.ui.BaseActivity;
import app.ui.ThrottledClickListener;

public class VisitActivity extends BaseActivity {

	private static final Logging.Logger LOG15 = new Logging.Logger("Groceria.VisitActivity");
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	private VisitViewModel viewModel;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Content is first allowed to draw behind the system bars, then the bars are hidden on the
	 * container's window.
	 */
	private void enterImmersiveMode() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		hideSystemBars(findViewById(R.id.container));
	}

	private void hideSystemBars(View view) {
		WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(view);
		// A view with no attached window gives no controller, and then nothing is hidden.
		if (controller == null) return;
		controller.setSystemBarsBehavior(2);
		controller.hide(WindowInsetsCompat.Type.systemBars());
	}

	private void applyScreenAlwaysOn(SharedPreferences sharedPreferences) {
		// An unset key defaults to SecurePreferences.supportsEncryption(), so keep-screen-on may
		// start enabled without the user choosing it.
		if (sharedPreferences.getBoolean("visit_screen_always_on",
				SecurePreferences.supportsEncryption())) {
			LOG15.debug("setScreenAlwayOn: true");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			LOG15.debug("setScreenAlwayOn: false");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void applyShowWhenLocked(SharedPreferences sharedPreferences) {
		// An unset key defaults to SecurePreferences.isNotApi28().
		if (sharedPreferences.getBoolean("visit_screen_show_when_locked",
				SecurePreferences.isNotApi28())) {
			LOG15.debug("setShownWhenLocked: true");
			setShowWhenLocked(true);
		} else {
			LOG15.debug("setShownWhenLocked: false");
			setShowWhenLocked(false);
		}
	}

	// Hides the system bars on the topmost window view, found via reflection on WindowManagerGlobal
	@SuppressWarnings("unchecked")
	public void hideSystemBarsOnTopWindow() {
		// Reads WindowManagerGlobal's private list of root views and takes the last one; a failed
		// class or field lookup, a denied reflective access, or an empty list (where get throws)
		// is swallowed and leaves the bars as they are.
		try {
			Class WindowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
			Object wmInstance = WindowManagerGlobal.getMethod("getInstance").invoke(null);
			Field mViewsField = WindowManagerGlobal.getDeclaredField("mViews");
			mViewsField.setAccessible(true);
			ArrayList<View> mViews = (ArrayList<View>) mViewsField.get(wmInstance);
			if (mViews != null) {
				View top = mViews.get(mViews.size() - 1);
				hideSystemBars(top);
			}
		} catch (Exception ignored) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG15.debug("Creating");
		super.onCreate(savedInstanceState);
		// The model is scoped to this activity, so VisitFragment, which asks with getActivity(),
		// receives this same instance.
		VisitViewModelFactory factory = new VisitViewModelFactory(this, getIntent());
		viewModel = ViewModelProviders.of(this, factory).get(VisitViewModel.class);
		// Each items-changed value is passed to setFabExtended.
		viewModel.getItemsChanged().observe(this, this::setFabExtended);
		setupLayout();
		setupFab(R.drawable.ic_refresh_24px, new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				viewModel.refresh();
			}
		});
		// Inflated with the action bar's themed context and no parent, then added straight to the
		// toolbar.
		View v = LayoutInflater.from(getSupportActionBar().getThemedContext()).inflate(R.layout.visit_toolbar, null);
		getToolbar().addView(v);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		// Both preferences are applied before the listener is registered, so the window matches
		// the stored values from the start.
		applyShowWhenLocked(sharedPreferences);
		applyScreenAlwaysOn(sharedPreferences);
		// SharedPreferences holds registered listeners only weakly, so the field keeps this one
		// alive and gives onDestroy the same instance to unregister.
		sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceListener =
				new SharedPreferences.OnSharedPreferenceChangeListener() {
					@Override
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
						if ("visit_screen_show_when_locked".equals(key)) {
							LOG15.debug("User changed preference %s",
									"visit_screen_show_when_locked");
							applyShowWhenLocked(sharedPreferences);
							// A change to show-when-locked also recreates the activity, while
							// keep-screen-on takes effect without recreating.
							recreate();
						} else if ("visit_screen_always_on".equals(key)) {
							LOG15.debug("User changed preference %s",
									"visit_screen_always_on");
							applyScreenAlwaysOn(sharedPreferences);
						}
					}
				});
		if (savedInstanceState == null) {
			VisitFragment fragment = new VisitFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment, "VisitFragment")
					.commit();
		}
		// The title comes from the view model.
		setTitle(viewModel.getTitle());
	}

	@Override
	protected void onDestroy() {
		LOG15.debug("Destroying");
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LOG15.debug("Pausing");
		super.onPause();
	}

	@Override
	protected void onResume() {
		LOG15.debug("Resuming");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		LOG15.debug("Starting");
		super.onStart();
	}

	@Override
	protected void onStop() {
		LOG15.debug("Stopping");
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// With immersive mode off, focus changes leave the system bars alone.
		if (getApp().getAppComponent().isImmersiveModeEnabled()) {
			if (hasFocus) {
				enterImmersiveMode();
			} else {
				hideSystemBarsOnTopWindow();
			}
		}
	}
}
