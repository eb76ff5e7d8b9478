/*
 * Full-screen list of pickup stores opened from the store-selection screen. It fills a
 * RetailerAdapter from the shared view model's pickup store details and lays the list out as a
 * grid whose column count follows the screen width. Selecting a store turns it into a cart request
 * that is sent through the inherited resultLauncher.
 */
package app.retailers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.binding.RecyclerBinding;
import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class MorePickupStoresFragment extends BaseStoreFragment implements RetailerAdapter.OnRetailerClickListener {
    private static final Logging.Logger LOG = new Logging.Logger("Cartwise.MorePickupStoresFragment");
    private RecyclerBinding binding;
    private RetailerAdapter pickupAdapter;

    @Override
    public void onRetailerSelected(PickupStore pickupStore) {
        Analytics.getInstance().firstTimeClicked("selected");
        // The view model builds the request; a successful result finishes the activity through the
        // base class's handler.
        resultLauncher.launch(viewModel.toPickupRequest(pickupStore));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width can change, for example on rotation, so the column count is worked out
        // again.
        updateGridColumns();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.debug("Creating");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = RecyclerBinding.inflate(inflater, container, false);
        pickupAdapter = new RetailerAdapter(this);
        binding.recyclerView.setAdapter(pickupAdapter);
        updateGridColumns();

        // The view lifecycle owner stops delivery when the view is destroyed, so only the adapter
        // of the current view receives items.
        viewModel.getPickupStoreDetails().observe(getViewLifecycleOwner(), pickupAdapter::setItems);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        LOG.debug("Destroying");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        LOG.debug("Pausing");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("Resuming");
        Analytics.getInstance().navigateTo(Analytics.Screen.MorePickupStores, getContext());
        getActivity().setTitle(getContext().getString(R.string.action_more_pickup_stores));
    }

    private void updateGridColumns() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        float columnSize = getContext().getResources().getDimension(R.dimen.grid_column);
        // Counts the whole columns that fit, truncated: a 1080-pixel width with a 400-pixel column
        // dimension gives 2.7, so 2 columns; a result of 0 or 1 falls back to a single linear
        // list.
        final int spanCount = (int)(displayMetrics.widthPixels / columnSize);
        if (spanCount <= 1) {
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Section headers span the whole row and every other item takes one cell.
                    return pickupAdapter.isSectionHeader(position) ? spanCount : 1;
                }
            });
            binding.recyclerView.setLayoutManager(layoutManager);
        }
    }
}
