/*
 * Shows the in-store item list of a visit and runs its side effects. onCreate shares the
 * activity's VisitViewModel, registers the edit-item launcher, restores or sets the visit start
 * time and, once the first-time help is handled, asks for location when the list is sorted by
 * store. Location permission leads on to the activity-recognition request, whose grant starts the
 * step counter. onCreateView binds LiveData to the list and spinner and subscribes four view model
 * event streams on the main thread. Request code 2 pairs with location, 5 with activity
 * recognition and 3 with manual sort.
 */
package se.melroro.visit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.binding.ListLoadingBinding;
import app.help.HelpDialogs;
import listitem.RowListAdapter;
import app.listitem.VisitViewModel;

import app.itemedit.EditItemContract;
import app.itemedit.EditItemRequest;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.common.misc.StepCounter;
import se.melroro.common.misc.WifiScanner;
import se.melroro.manualsort.ManualSortActivity;
import se.melroro.settings.VisitSettingsActivity;

import app.ui.ActivityHelper;
import app.ui.BaseActivity;
import app.ui.DialogConfig;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.util.Wrappers;

public class VisitFragment extends Fragment {
	private static final Logging.Logger LOG = new Logging.Logger("Groceria.VisitFragment");

	private VisitViewModel viewModel;
	private ActivityResultLauncher intentLauncher;
	private final CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Epoch milliseconds set on the first creation and restored across recreation but never
	 * refreshed, so the two-hour limit in onResume counts from the start of the visit.
	 */
	private long lastUserActivityTime;

	/**
	 * Reached only once location is held or granted. Without the permission and without a step
	 * sensor nothing is asked; with the permission, step counting starts right away.
	 */
	private void requestActivityRecognition() {
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACTIVITY_RECOGNITION) !=
				PackageManager.PERMISSION_GRANTED) {
			if (StepCounter.getInstance().hasStepSensor()) {
				LOG.info("Activity permissions not granted, asking user for permissions");
				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
						Manifest.permission.ACTIVITY_RECOGNITION)) {
					// Show an explanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
					ActivityHelper.showTaggedInfo(getActivity(),
							getString(R.string.permission_activity_explanation),
							"explain_activity_permission_visit",
							new Runnable() {
								@Override
								public void run() {
									Analytics.getInstance().permissionRequested(
											Analytics.PermissionType.Activity);
									// Code 5 is answered in onRequestPermissionsResult, case 5.
									requestPermissions(new String[] {
											Manifest.permission.ACTIVITY_RECOGNITION }, 5);
								}
							});
				} else {
					// No explanation needed, we can request the permission.
					Analytics.getInstance().permissionRequested(
							Analytics.PermissionType.Activity);
					requestPermissions(new String[] {
										Manifest.permission.ACTIVITY_RECOGNITION }, 5);
				}
			} else {
				LOG.debug("No step detector found, not asking user for activity permission");
			}
		} else {
			StepCounter.getInstance().startListening();
		}
	}

	/**
	 * Only a fresh creation asks, so a recreated fragment does not ask again; any other sort order
	 * skips location and, with it, the activity-recognition step.
	 */
	private void requestLocationIfNeeded(Bundle savedInstanceState) {
		if (savedInstanceState == null &&
				viewModel.getSortOrder() == ServerModels.ItemListSortOrder.Store) {
			requestLocationPermission();
		}
	}

	private void showVisitEvent(DialogConfig config) {
		ActivityHelper.showPremiumRequiredForFragment(this, config);
	}

	/**
	 * The releaser receives this fragment's activity; what it does with it is up to the event.
	 */
	private void runActivityAction(Releaser releaser) {
		releaser.releaseValue(getActivity());
	}

	private void launchIntent(EditItemRequest intent) {
		intentLauncher.launch(intent);
	}

	/**
	 * Both branches request coarse and fine location together under code 2; when fine is already
	 * granted, the flow moves straight on to activity recognition.
	 */
	private void requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			LOG.info("Location permissions not granted, asking user for permissions");
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				ActivityHelper.showTaggedInfo(getActivity(),
						getString(R.string.permission_location_explanation),
						"explain_permissions_visit",
						new Runnable() {
							@Override
							public void run() {
								Analytics.getInstance().permissionRequested(
										Analytics.PermissionType.Location);
								requestPermissions(new String[] {
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION }, 2);
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				Analytics.getInstance().permissionRequested(
						Analytics.PermissionType.Location);
				requestPermissions(new String[] {
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION }, 2);
			}
		} else {
			requestActivityRecognition();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.debug("onActivityResult called " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Code 3 is the manual sort started from the menu; the view model learns whether it
		// returned RESULT_OK.
		if (requestCode == 3) {
			viewModel.onManualSortDone(resultCode == Activity.RESULT_OK);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.debug("Creating");
		// Scoped to the activity, so this is the model VisitActivity created; the factory is used
		// only if none exists yet.
		VisitViewModelFactory factory = new VisitViewModelFactory(getActivity(), getActivity().getIntent());
		viewModel = ViewModelProviders.of(getActivity(), factory).get(VisitViewModel.class);
		EditItemContract launchContract = new EditItemContract();
		// Registration must happen before the fragment is started, which onCreate ensures; edit
		// results go to viewModel.applyMatch.
		intentLauncher = registerForActivityResult(launchContract, viewModel::applyMatch);
		if (savedInstanceState != null) {
			LOG.debug("Loading instance state");
			// Same key that onSaveInstanceState writes.
			lastUserActivityTime = savedInstanceState.getLong("lastUserActivityTime");
		} else {
			lastUserActivityTime = System.currentTimeMillis();
		}
		setHasOptionsMenu(true);
		Analytics.getInstance().navigateTo(Analytics.Screen.InStore, getActivity());
		Wrappers apiClientCallback = new Wrappers();
		// Receives the saved state that SuperActivityToast.onSaveState writes in onSaveInstanceState.
		SuperActivityToast.onRestoreState(savedInstanceState, getActivity(), apiClientCallback);
		WifiScanner.getInstance().start();
		// The lambda keeps savedInstanceState, so requestLocationIfNeeded can still tell a fresh
		// start from a recreation when the help has been handled.
		HelpDialogs.showFirstTimeHelpAndRun(getActivity(), HelpDialogs.HelpTopic.Visit, () -> requestLocationIfNeeded(savedInstanceState));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_visit, menu);
		ActivityHelper.tintMenuDefault(getContext(), menu);
		// Manual sort is offered only for typed lists.
		menu.findItem(R.id.action_manual_sort).setVisible(viewModel.isTypedList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListLoadingBinding binding = ListLoadingBinding.inflate(inflater, container, false);
		((BaseActivity) getActivity()).setFabExtended(false);

		binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		binding.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
				DividerItemDecoration.VERTICAL));

		// Seeded with the current value so rows show at once, then kept current by the observer
		// below.
		RowListAdapter adapter = new RowListAdapter(viewModel.getItems().getValue());
		binding.recyclerView.setAdapter(adapter);
		// The view lifecycle owner drops these observers when the view is destroyed, so a
		// recreated view does not add duplicates.
		viewModel.getItems().observe(getViewLifecycleOwner(), adapter::setRows);
		viewModel.getListVisibility().observe(getViewLifecycleOwner(), binding.recyclerView::setVisibility);
		viewModel.getSpinnerVisibility().observe(getViewLifecycleOwner(), binding.progressBar::setVisibility);
		// All four event subscriptions are disposed in onDestroyView.
		disposables.add(viewModel.getActivityEvents().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::showVisitEvent));
		disposables.add(viewModel.getFragmentEvents().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::runActivityAction));
		disposables.add(viewModel.getNavigationEvents().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::launchIntent));
		disposables.add(viewModel.getIntentEvents().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::startActivity));
		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		// clear rather than dispose keeps the container usable for the next onCreateView;
		// onDestroy then disposes it for good.
		disposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOG.debug("Destroying");
		// Stops counting that the permission flow may have started.
		StepCounter.getInstance().stopListening();
		disposables.dispose();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions run only while resumed; every item still reaches the base class, and its
		// return value is the result.
		if (isResumed()) {
			if (item.getItemId() == R.id.action_manual_sort) {
				viewModel.startManualSort();
				Intent intent = new Intent(getActivity(), ManualSortActivity.class);
				intent.putExtra(ManualSortActivity.LIST_ID_EXTRA, viewModel.getListId());
				// The sort order travels as its enum ordinal, so the receiver must decode it with
				// the same enum order.
				intent.putExtra(ManualSortActivity.SORT_ORDER_EXTRA, viewModel.getSortOrder().ordinal());
				intent.putExtra(ManualSortActivity.SORT_STORE_ID_EXTRA, viewModel.getListType());
				intent.putExtra(ManualSortActivity.IS_GROUPED_EXTRA, true);
				// Answered by onActivityResult with code 3.
				startActivityForResult(intent, 3);
			} else if (item.getItemId() == R.id.action_help) {
				HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.Visit);
			} else if (item.getItemId() == R.id.action_settings) {
				startActivity(new Intent(getContext(), VisitSettingsActivity.class));
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		LOG.debug("Pausing");
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// A location grant goes on to the activity-recognition request; a denial, or an empty
			// result from a cancelled request, ends the chain here.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Analytics.getInstance().permissionResult(
							Analytics.PermissionType.Location, true);
					LOG.info("Location permissions granted by user");
					requestActivityRecognition();
				} else {
					Analytics.getInstance().permissionResult(
							Analytics.PermissionType.Location, false);
					LOG.info("Location permissions denied by user");
				}
				return;
			}
			// The activity-recognition result; only a grant starts the step counter.
			case 5:{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Analytics.getInstance().permissionResult(
							Analytics.PermissionType.Activity, true);
					LOG.info("Activity permissions granted by user");
					StepCounter.getInstance().startListening();
				} else {
					Analytics.getInstance().permissionResult(
							Analytics.PermissionType.Activity, false);
					LOG.info("Activity permissions denied by user");
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.debug("Resuming");
		viewModel.loadVisitMethod();
		// The limit is 1000 * 60 * 60 * 2 = 7,200,000 ms; resuming 2 h 1 min after
		// lastUserActivityTime finishes the activity instead of reporting the screen again.
		if (System.currentTimeMillis() - lastUserActivityTime > 1000 * 60 * 60 * 2) { // Two hours
			getActivity().finish();
		} else {
			Analytics.getInstance().navigateTo(Analytics.Screen.InStore, getActivity());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LOG.debug("Saving instance state");
		// Writes the toast state that onCreate passes back to SuperActivityToast.onRestoreState.
		SuperActivityToast.onSaveState(outState);
		outState.putLong("lastUserActivityTime", lastUserActivityTime);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
