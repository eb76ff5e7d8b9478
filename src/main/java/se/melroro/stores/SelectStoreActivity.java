/*
 * Hosts the store-selection screen. onCreate lays out the base activity, gets a
 * SelectStoreViewModel built from the launching intent, adds a SelectStoreFragment on a fresh
 * start, and starts every intent the view model emits until the activity is destroyed. The other
 * lifecycle overrides only log and delegate.
 */
package se.melroro.stores;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.lifecycle.ViewModelProviders;

import app.retailers.SelectStoreFragment;
import app.retailers.SelectStoreViewModel;
import app.retailers.ViewModelFactory;

import app.ui.BaseActivity;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import se.melroro.R;
import se.melroro.common.misc.Logging;

public class SelectStoreActivity extends BaseActivity {
	private static final Logging.Logger LOG14 = new Logging.Logger("Groceria.StoreActivity");
	private final CompositeDisposable disposables = new CompositeDisposable();

	public SelectStoreActivity() {
		// Both arguments go straight to BaseActivity.
		super(true, "ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG14.debug("Creating");
		super.onCreate(savedInstanceState);
		setupLayout();
		SelectStoreViewModel viewModel = ViewModelProviders.of(this,
				new ViewModelFactory(this, getIntent())).get(SelectStoreViewModel.class);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			SelectStoreFragment fragment = new SelectStoreFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment, "SelectStoreFragment")
					.commit();
		}
		// Held in disposables, which onDestroy disposes before the base class runs, so no intent
		// is started from a destroyed activity.
		disposables.add(viewModel.getIntentSubject().subscribe(intent -> startActivity((Intent) intent)));
	}

	@Override
	protected void onDestroy() {
		LOG14.debug("Destroying");
		disposables.dispose();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button acts as Back; any other item goes to the base class.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		LOG14.debug("Pausing");
		super.onPause();
	}

	@Override
	protected void onResume() {
		LOG14.debug("Resuming");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		LOG14.debug("Starting");
		super.onStart();
	}

	@Override
	protected void onStop() {
		LOG14.debug("Stopping");
		super.onStop();
	}
}
