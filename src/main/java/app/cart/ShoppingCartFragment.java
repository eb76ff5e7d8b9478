/*
 * Shows the shopping cart list and links it to the activity-scoped view model and the checkout
 * manager. onCreate gets the view model and registers the alternatives picker. onCreateView binds
 * rows and visibility from LiveData and subscribes to Rx event streams, and those subscriptions
 * are dropped in onDestroyView. Replace events launch the picker, whose result goes back to the
 * view model, and product-info events open a dialog. The manager's ordering state shows or hides a
 * cancelable progress dialog, and its sync state ends the activity.
 */
package app.cart;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alternatives.AlternativesContract;
import alternatives.AlternativesInput;
import alternatives.AlternativesResult;

import app.binding.RecyclerListBinding2;

import app.dialogs.ProgressDialogFragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.help.HelpDialogs;

import dialogs.InfoDialogFragment;
import productinfo.ProductInfoInput;

import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.shopping.clean.CompletedCheckoutManager;

import app.ui.ActivityHelper;

public class ShoppingCartFragment extends Fragment {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.ShoppingCartFragment");

    private ShoppingCartViewModel viewModel;
    private CartAdapter adapter;
    private ActivityResultLauncher resultLauncher;

    private ProgressDialogFragment loadingDialog;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Does nothing when the fragment has no activity. A false value still finishes the activity
     * but leaves its default result, RESULT_CANCELED, so the contract reports failure.
     */
    private void finishWithResult(Boolean success) {
        if (getActivity() != null) {
            if (success) {
                getActivity().setResult(Activity.RESULT_OK);
            }
            getActivity().finish();
        }
    }

    private void onItemPicked(AlternativesResult result) {
        viewModel.onProductInfoCompleted(result);
    }

    /**
     * Cancel callback of the progress dialog: it forgets the dialog and cancels the pending order
     * in the manager.
     */
    private void clearLoading() {
        loadingDialog = null;
        CompletedCheckoutManager.getInstance().cancelOrder();
    }

    private void showDialog(ProductInfoInput data) {
        InfoDialogFragment.show(getActivity().getSupportFragmentManager(), data);
    }

    private void onResultReceived(AlternativesInput event) {
        resultLauncher.launch(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cart's menu holds its help.
        setHasOptionsMenu(true);

        viewModel = ViewModelProviders.of(getActivity(), new CartViewModelFactory(getActivity(), getActivity().getIntent())).get(ShoppingCartViewModel.class);

        // Registered in onCreate because AndroidX requires result launchers to be registered
        // before the fragment starts; the callback hands the picked result to the view model.
        resultLauncher = registerForActivityResult(new AlternativesContract(), (result) -> {
            onItemPicked((AlternativesResult)result);
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131689489, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerListBinding2 layout = RecyclerListBinding2.inflate(inflater, container, false);
        layout.recyclerList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A zero change duration stops rows from cross-fading when only their contents change.
        layout.recyclerList.getItemAnimator().setChangeDuration(0);
        layout.recyclerList.getItemAnimator().setMoveDuration(100);

        // Seeded with the rows the view model already holds; later lists arrive through
        // submitRows.
        adapter = new CartAdapter((CartItems)viewModel.getRows().getValue());

        layout.recyclerList.setAdapter(adapter);

        layout.recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Forwards every scroll state change (idle, dragging, settling) to the view model.
                viewModel.setMode(newState);
            }
        });

        // These observers use the view lifecycle owner, so they stop when the view is destroyed
        // even if the fragment lives on; the visibility values go straight to setVisibility.
        viewModel.getRows().observe(getViewLifecycleOwner(), (rows) -> adapter.submitRows((CartItems)rows));
        viewModel.getContentVisibility().observe(getViewLifecycleOwner(), (visibility) -> layout.recyclerList.setVisibility((int)visibility));
        viewModel.getProgressVisibility().observe(getViewLifecycleOwner(), (visibility) -> layout.progressBar.setVisibility((int)visibility));

        // Rx subscriptions do not follow the view lifecycle, so they are collected here for
        // onDestroyView to drop.
        disposables.add(viewModel.getProductInfoEvents().subscribe((r) -> showDialog((ProductInfoInput)r)));
        disposables.add(viewModel.getReplaceEvents().subscribe((input) -> onResultReceived((AlternativesInput)input)));

        CompletedCheckoutManager.getInstance().getOrderingState().observe(getViewLifecycleOwner(), (busy) -> updateLoading((Boolean)busy));

        // Any sync-state emission finishes the activity, and true also sets RESULT_OK.
        disposables.add(CompletedCheckoutManager.getInstance().getSyncState().subscribe((success) -> finishWithResult((Boolean)success)));

        return layout.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear, unlike dispose, keeps the container usable, because onCreateView subscribes again
        // for each new view.
        disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.ShoppingCart);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress dialog when busy and an activity exists, and dismisses a shown dialog
     * once no longer busy; busy with no activity does nothing.
     */
    private void updateLoading(Boolean busy) {
        if (getActivity() != null && busy) {
            loadingDialog = ActivityHelper.showCancelableFragmentProgress(getActivity(), 2131952508, "saving", () -> clearLoading());
        } else {
            if (!busy && loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.getInstance().navigateTo(Analytics.Screen.ShoppingCart, getContext());
        // Runs on every resume, so the screen is logged and the manager is asked for the
        // clean-cart dialog each time the user returns.
        CompletedCheckoutManager.getInstance().showCleanCartDialog(getActivity());
    }
}
