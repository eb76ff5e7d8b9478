/*
 * Shows retailers in a RecyclerView that switches between a one-column list and a multi-column
 * grid based on screen width, and sends taps to analytics plus either the postal-code dialog or a
 * retailer request launch. onCreateView inflates the binding and creates the adapter before it
 * picks a layout manager, then feeds the view model's retailer details into the adapter.
 * onConfigurationChanged recomputes the column count so a rotation re-flows the grid. viewModel,
 * resultLauncher and showPostalCodeDialog are inherited from BaseStoreFragment.
 */
package app.retailers;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.binding.RecyclerListBinding;

import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class MoreRetailersFragment extends BaseStoreFragment implements StoreListAdapter.Callbacks {
    private static final Logging.Logger logger = new Logging.Logger("Grocerly.MoreRetailersFragment");

    private RecyclerListBinding binding;
    private StoreListAdapter adapter;

    /**
     * The column count is the screen width in pixels divided by the tile-width dimension,
     * truncated. For example, 1080 px / 400 px = 2.7 gives 2 columns and a grid, while 720 / 400 =
     * 1.8 gives 1 and a plain linear list. A screen narrower than one tile gives 0, which also
     * takes the linear branch.
     */
    private void updateLayoutManager() {
        final DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        final float minTileWidth = getContext().getResources().getDimension(R.dimen.list_tile_grid_column_width);
        final int columns = (int) ((float) displayMetrics.widthPixels / minTileWidth);
        if (columns <= 1) {
            binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Headers take the full row, other items one column.
                    if (adapter.isHeader(position)) {
                        return columns;
                    } else {
                        return 1;
                    }
                }
            });
            binding.recyclerView.setLayoutManager(layoutManager);
        }
    }

    @Override
    public void onChangePostalCodeClicked() {
        Analytics.getInstance().clicked("change_postal_code");

        showPostalCodeDialog();
    }

    @Override
    public void onRetailerSelected(RetailerSelection selectedRetailer) {
        Analytics.getInstance().firstTimeClicked("selected");

        // The view model turns the selection into a request, and the launcher starts it. The
        // result comes back through whatever callback resultLauncher was registered with.
        resultLauncher.launch(viewModel.toRetailerRequest(selectedRetailer));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.log("Creating");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = RecyclerListBinding.inflate(inflater, container, false);

        adapter = new StoreListAdapter(this);
        binding.recyclerView.setAdapter(adapter);
        // This must run after the adapter is assigned, because the grid's span lookup calls
        // adapter.isHeader whenever items are laid out.
        updateLayoutManager();

        // Tying the observer to the view lifecycle stops updates once the view is destroyed. Each
        // new view created here registers a fresh observer.
        viewModel.getRetailerDetails().observe(getViewLifecycleOwner(), adapter::bind);

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        logger.log("Destroying");

        super.onDestroy();
    }


    @Override
    public void onPause() {
        logger.log("Pausing");

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.log("Resuming");

        // The screen is reported on every resume, not only the first, so returning to this
        // fragment counts as a new visit.
        Analytics.getInstance().navigateTo(Analytics.Screen.MoreRetailers, getContext());

        getActivity().setTitle(getContext().getString(R.string.retailer));
    }
}
