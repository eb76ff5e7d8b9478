/*
 * Main store-selection screen. It builds a SelectStoreAdapter around three section adapters and
 * binds each to a LiveData of the shared view model for the lifetime of the view. It listens to
 * all four adapter callback interfaces and turns taps into cart requests through resultLauncher,
 * item-list requests through storeLauncher, deletions in the view model, or a more detailed
 * fragment pushed on the back stack. On first creation it asks for location permission after the
 * first-time help, and a granted result refreshes the stores.
 */
package app.retailers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.binding.ListRecyclerBinding;
import app.help.HelpDialogs;
import app.listitem.ItemListRequest;
import app.ui.ActivityHelper;
import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class SelectStoreFragment extends BaseStoreFragment implements
        SelectStoreAdapter.StoreListCallbacks,
        ShoppingListAdapter.ShoppingCallbacks,
        StoreAdapter.OnStoreClickListener,
        StoreActionsSection.StoreActionsListener {
    private static final Logging.Logger LOG = new Logging.Logger("Cartwise.SelectStoreFragment");
    private SelectStoreAdapter adapter;

    private void requestLocationPermission() {
        // Only the fine permission is checked, and nothing happens if it is already granted;
        // otherwise coarse and fine are both requested with request code 3, which
        // onRequestPermissionsResult matches.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            LOG.info("Location permissions not enabled, asking user for permissions");

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                ActivityHelper.showTaggedInfo(getActivity(), getString(R.string.permission_explanation_stores), "explain_permissions_stores", new Runnable() {
                    @Override
                    public void run() {
                        Analytics.getInstance().permissionRequested(Analytics.PermissionType.Location);
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                                3);
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                Analytics.getInstance().permissionRequested(Analytics.PermissionType.Location);
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                        3);
            }
        }
    }

    private void requestLocationOnFirstLoad(Bundle savedInstanceState) {
        // Only prompt for location permissions on first load
        if (savedInstanceState == null) {
            requestLocationPermission();
        }
    }

    private void reloadStores() {
        viewModel.refresh();
    }

    /**
     * Replaces the content of the activity's container and adds the change to the back stack, so
     * Back returns here; the four animations are for enter, exit, pop-enter and pop-exit.
     */
    private void showFragment(BaseStoreFragment fragment, String tag) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onRetailerInfo(String url) {
        // The url string is passed as the message of the tagged info dialog, with no follow-up
        // action.
        ActivityHelper.showTaggedInfo(getActivity(), url, "showRetailerInfo", null);
    }

    @Override
    public void onChangePostalCode() {
        Analytics.getInstance().clicked("change_postal_code");
        showPostalCodeDialog();
    }

    @Override
    public void onMoreStores() {
        Analytics.getInstance().firstTimeClicked("moreStores");
        showFragment(new MoreStoresFragment(), "MoreStoresFragment");
    }

    @Override
    public void onPickupStoreSelected(PickupStoreSummary store) {
        Analytics.getInstance().firstTimeClicked("pickupStoreSelected");
        resultLauncher.launch(viewModel.toPickupStoreRequest(store));
    }

    @Override
    public void onNoStoreSelected() {
        Analytics.getInstance().firstTimeClicked("no_store_selected");
        // Request for the list without a store: page 0, the view model's sort order, and no query
        // set.
        ItemListRequest request = new ItemListRequest();
        request.listId = viewModel.getCustomerId();
        request.sortOrder = viewModel.getSortOrder();
        request.page = 0;
        // The result goes to the ResultHandler registered for storeLauncher in the base class.
        storeLauncher.launch(request);
    }

    @Override
    public void onMoreRetailers() {
        Analytics.getInstance().firstTimeClicked("moreRetailers");
        showFragment(new MoreRetailersFragment(), "MoreRetailersFragment");
    }

    @Override
    public void onOrderSelected(int position) {
        // The value comes from StoreActionsSection as the StoreItem's order, not as an adapter
        // position.
        viewModel.deleteStore(position);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.debug("Creating");

        // super.onCreate must run first because it creates viewModel and the launchers that every
        // callback here uses.
        super.onCreate(savedInstanceState);

        // The location request is handed to showFirstTimeHelpAndRun as its action;
        // savedInstanceState is captured so a recreated fragment does not ask again.
        HelpDialogs.showFirstTimeHelpAndRun(getActivity(), HelpDialogs.HelpTopic.SelectStore, () -> requestLocationOnFirstLoad(savedInstanceState));

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_store_select, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListRecyclerBinding binding = ListRecyclerBinding.inflate(inflater, container, false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ShoppingListAdapter shoppingSection = new ShoppingListAdapter(this);
        StoreAdapter storeSection = new StoreAdapter(this);
        StoreActionsSection actionsSection = new StoreActionsSection(getContext(), this);
        adapter = new SelectStoreAdapter(this, shoppingSection ,storeSection, actionsSection);
        binding.recyclerView.setAdapter(adapter);
        // All four observers use the view lifecycle owner, so they stop when the view is destroyed
        // and are registered again by the next onCreateView.
        viewModel.getLocationState().observe(getViewLifecycleOwner(), adapter::bindState);
        viewModel.getRetailerSummaries().observe(getViewLifecycleOwner(), shoppingSection::bind);
        viewModel.getPickupStoreSummaries().observe(getViewLifecycleOwner(), storeSection::setStoreItems);
        viewModel.getStoreSearchResults().observe(getViewLifecycleOwner(), actionsSection::bindStore);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        LOG.debug("Destroying");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            Analytics.getInstance().firstTimeClicked("help");
            HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.SelectStore);
        }
        // Help is handled but still falls through to super, and its return value is used.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        LOG.debug("Pausing");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Location permission request
            case 3: {
                // Only the first result is read, which belongs to ACCESS_COARSE_LOCATION, the
                // first permission in the requested array; an empty array, as when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Analytics.getInstance().permissionResult(Analytics.PermissionType.Location, true);
                    LOG.info("Permissions granted by user");
                    reloadStores();
                } else {
                    Analytics.getInstance().permissionResult(Analytics.PermissionType.Location, false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("Resuming");
        Analytics.getInstance().navigateTo(Analytics.Screen.SelectStore, getContext());
        getActivity().setTitle(getContext().getString(R.string.app_title_stores));
        // Refreshing on every resume also reloads the data after the user returns from a
        // back-stack fragment or a launched activity.
        viewModel.refresh();
    }

    @Override
    public void onMorePickupStores() {
        Analytics.getInstance().firstTimeClicked("morePickupStores");
        showFragment(new MorePickupStoresFragment(), "MoreRetailersFragment");
    }

    @Override
    public void onStoreSelected(int order, String name) {
        Analytics.getInstance().firstTimeClicked("selected");
        ItemListRequest request = new ItemListRequest();
        request.listId = viewModel.getCustomerId();
        // The StoreItem's order goes in page and its name in query, unlike onNoStoreSelected,
        // which sends page 0 and a sort order.
        request.page = order;
        request.query = name;
        storeLauncher.launch(request);
    }

    @Override
    public void onRetailerSelected(ItemWithNote retailer) {
        Analytics.getInstance().firstTimeClicked("retailerSelected");
        // The view model turns the chosen retailer into the cart request for resultLauncher.
        resultLauncher.launch(viewModel.toRetailerSummaryRequest(retailer));
    }
}
