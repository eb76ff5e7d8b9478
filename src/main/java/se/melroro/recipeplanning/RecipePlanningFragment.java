/*
 * Runs the recipe planning list. A hidden autocomplete box searches recipes and opens
 * AddEditPlanningActivity with either a picked recipe id or the typed title. The list, empty text,
 * limit card and header follow LiveData from the activity-scoped RecipePlanningViewModel. One-shot
 * view model events arrive as Rx streams, subscribed on the main thread in onCreateView and
 * cleared in onDestroyView, and are turned into dialogs, ads, activity starts and scrolls. Showing
 * or hiding the search goes through setSearchVisible, which also reports each change to the view
 * model.
 */
package se.melroro.recipeplanning;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;

import premium.billing.BillingHelper;

import app.binding.AutoCompleteListBinding;

import app.dialogs.ConfirmCallback;
import app.dialogs.DialogRequest;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.help.HelpDialogs;

import planning.PlanningAdapter;
import planning.RecipeCookedFragment;
import planning.RecipePlanningAutoCompleteAdapter;
import planning.RecipePlanningViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.RewardedAdHelper;
import se.melroro.ads.InterstitialAdsLoader;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.items.CustomAutoCompleteView;
import se.melroro.recipebox.RecipeBoxActivity;

import app.ui.ActivityHelper;
import app.ui.BackPressHandler;
import app.ui.BaseActivity;
import app.ui.DialogConfig;
import app.ui.ThrottledClickListener;

public class RecipePlanningFragment extends Fragment implements BackPressHandler {

    private static final Logging.Logger LOG = new Logging.Logger("Grocer.RecipePlanningFragment");

    private ShoppingDatabase backend;
    private BillingHelper billingHelper;

    private RecipePlanningAutoCompleteAdapter suggestionAdapter;

    private PlanningAdapter recipeAdapter;

    private RecipePlanningViewModel viewModel;

    private InterstitialAdsLoader interstitialAd;
    /**
     * Built at field setup, so it exists before onCreate. The ad itself is loaded on demand in the
     * search menu path.
     */
    private final RewardedAdHelper rewardedAd = new RewardedAdHelper("ca-app-pub-0000000000000000/0000000004");

    private AutoCompleteListBinding binding;
    /**
     * Dialog handle bound in onCreate. updateRecipeCount passes it along with the cooked count.
     */
    private DialogRequest controller;

    /**
     * Holds the view-bound event subscriptions. They are cleared for each view in onDestroyView
     * and disposed for good in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private void submitSearch() {
        // When adding is not allowed, nothing happens and the box stays open. Otherwise the text
        // is trimmed, so "  soup " becomes "soup", and an empty result opens nothing. In both of
        // those cases the box is then hidden and emptied.
        if (viewModel.canAddRecipe()) {
            String title = binding.autoCompleteView.getText().toString().trim();
            if (!title.isEmpty()) {
                // show add recipe-activity with recipe title
                Intent intent = new Intent(getContext(), AddEditPlanningActivity.class);
                intent.putExtra(AddEditPlanningActivity.EXTRA_TITLE, title);
                startActivity(intent);
            }

            setSearchVisible(false);
        }
    }

    private void clearSearchText() {
        // Clearing fires the text watcher with empty text, which does not reopen the box.
        binding.autoCompleteView.setText("");
        ActivityHelper.hideKeyboardForView(this, binding.autoCompleteView);
    }

    private void showRecipeLimitMessage() {
        ActivityHelper.startPremium(getContext(), Analytics.PremiumSource.LimitMessage);
    }

    private void showDialog(DialogConfig config) {
        ActivityHelper.showPremiumRequiredForFragment(this, config);
    }

    private void runAction(Releaser action) {
        // The event carries the action itself; this fragment only supplies the host activity it
        // runs against.
        action.releaseValue(getActivity());
    }

    private void updateRecipeCount(Integer count) {
        RecipeCookedFragment.showCookedDialog(count, controller);
    }

    private void showPlanningOption(ActivityHelper.InfoDialogParams params) {
        ActivityHelper.showInfoParams(getActivity(), params);
    }

    private void showRecipeDialog(ActivityHelper.ConfirmDialogParams params) {
        ActivityHelper.showConfirmParams(getActivity(), params);
    }

    private void showSearch() {
        setSearchVisible(true);
    }

    private void showSearchAfterAd() {
        // The search opens only through the callback handed to the rewarded ad helper.
        rewardedAd.show(getActivity(), this::showSearch);
    }

    private void setSearchVisible(boolean visible) {
        // The shown path only makes the box usable. The hidden path also empties it and drops the
        // keyboard, so a reopened box starts blank.
        if (visible) {
            binding.autoCompleteView.setVisibility(View.VISIBLE);
            binding.autoCompleteView.requestFocus();
            binding.autoCompleteView.setCursorVisible(visible);
            ActivityHelper.showKeyboardForFragment(this, binding.autoCompleteView);
        } else {
            binding.autoCompleteView.setVisibility(View.GONE);
            clearSearchText();
        }

        // Reported on every call, even when the state is unchanged. For example, pausing with the
        // box already hidden still sends false.
        viewModel.onAdStateChanged(visible);
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes Back while the box is showing; returning false leaves Back to
        // the host.
        if (binding.autoCompleteView.getVisibility() == View.VISIBLE) {
            binding.autoCompleteView.setVisibility(View.GONE);
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.log("Creating");

        setHasOptionsMenu(true);

        // Both are needed before onCreateView: the suggestion adapter takes backend and the search
        // menu checks billingHelper.
        backend = ((MelroroApp) getActivity().getApplication()).getSession();
        billingHelper = ((MelroroApp) this.getActivity().getApplication()).getAppComponent();

        RecipePlanningViewModelFactory factory = new RecipePlanningViewModelFactory(getActivity(), getActivity().getIntent());
        // Activity scope with the same factory returns the instance RecipePlanningActivity already
        // made, so the factory is used here only if none exists yet.
        viewModel = ViewModelProviders.of(getActivity(), factory).get(RecipePlanningViewModel.class);

        // Shared by the cooked-dialog confirm below and by the refresh event stream.
        interstitialAd = new InterstitialAdsLoader(getActivity(), "ca-app-pub-0000000000000000/0000000005");

        // Binds the cooked dialog to this fragment. Confirming it shows the interstitial with an
        // empty completion callback.
        controller = RecipeCookedFragment.bindDialogRequest(this, new ConfirmCallback() {
            @Override
            public void onConfirm(Object self) {
                interstitialAd.show(() -> {
                }, true);
            }
        });

        //
        // Help dialog
        //
        HelpDialogs.showFirstTimeHelp(getActivity(),
                HelpDialogs.HelpTopic.RecipePlanning);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the search and help items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.planning_activity_actions, menu);
        ActivityHelper.tintMenuDefault(getActivity(), menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        binding = AutoCompleteListBinding.inflate(inflater, container, false);

        // Reads suggestions from the session database fetched in onCreate.
        suggestionAdapter = new RecipePlanningAutoCompleteAdapter(backend, getActivity(), R.layout.planning_autocomplete_item);
        binding.autoCompleteView.setAdapter(suggestionAdapter);
        binding.autoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Analytics.getInstance().firstTimeClicked("add");
                // The box is hidden first, which clears the text. The chosen recipe comes from the
                // adapter by position, not from the text.
                setSearchVisible(false);

                // show add recipe-activity with recipe instance
                Intent intent = new Intent(getContext(), AddEditPlanningActivity.class);
                // Only the recipe id is sent, so the add screen gets no active recipe id and shows
                // its add title.
                intent.putExtra(AddEditPlanningActivity.EXTRA_RECIPE_ID, suggestionAdapter.getItem(position).recipeId);
                startActivity(intent);
            }
        });
        binding.autoCompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Analytics.getInstance().firstTimeClicked("add");
                submitSearch();
                // Returning false leaves the action unconsumed, so the view's default editor
                // action handling still runs.
                return false;
            }

        });

        // clicking the searchbox will always show it
        binding.autoCompleteView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                setSearchVisible(true);
            }
        });

        binding.autoCompleteView.setKeyboardDismissedListener(new CustomAutoCompleteView.KeyboardDismissListener() {
            @Override
            public void onDismiss() {
                // A keyboard dismiss closes the search, and the typed text goes with it.
                setSearchVisible(false);
            }
        });

        // listening for changes to the search text, will always keep it visible
        binding.autoCompleteView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    setSearchVisible(true);
                }
            }
        });

        // close search on drawer close
        ((BaseActivity) getActivity()).addDrawerListener(new BaseActivity.DrawerStateListener() {
            @Override
            public void onDrawerOpened() {
            }

            @Override
            public void onDrawerClosed() {
                // Opening the drawer does nothing; closing it hides the search.
                setSearchVisible(false);
            }
        });

        // The string resource is formatted with the package name before being parsed as HTML, so
        // its links can include it.
        binding.emptyView.setText(Html.fromHtml(getString(R.string.planning_empty_help_message, getActivity().getApplicationContext().getPackageName())));
        ActivityHelper.interceptLinks(binding.emptyView, new ActivityHelper.UrlInterceptor() {
            @Override
            public boolean shouldIntercept(String url) {
                Analytics.getInstance().clicked("empty_text");
                Analytics.getInstance().onScreenShown(Analytics.Screen.RecipeBox);

                if (getContext() != null) {
                    // show recipebox activity
                    Intent intent = new Intent(getContext(), RecipeBoxActivity.class);
                    startActivity(intent);
                }

                return true;
            }
        });
        ActivityHelper.underlineTextViewLinks(binding.emptyView);

        // The limit card leads to the premium screen, tagged with the limit-message source.
        binding.cardView.setOnClickListener(ThrottledClickListener.fromRunnable(this::showRecipeLimitMessage));

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is seeded with the current list value. The observer below pushes later lists
        // through update.
        recipeAdapter = new PlanningAdapter(viewModel.getRecipeList().getValue());
        binding.recyclerView.setAdapter(recipeAdapter);

        // Tied to the view lifecycle, so these observers stop with the view and are added again
        // for each new one.
        viewModel.getRecipeList().observe(getViewLifecycleOwner(), recipeItems -> recipeAdapter.update(recipeItems));
        viewModel.getRecipeListVisibility().observe(getViewLifecycleOwner(), visibility -> binding.recyclerView.setVisibility(visibility));
        viewModel.getEmptyStateVisibility().observe(getViewLifecycleOwner(), visibility -> binding.emptyView.setVisibility(visibility));
        viewModel.getLimitWarningVisibility().observe(getViewLifecycleOwner(), visibility -> binding.cardView.setVisibility(visibility));

        viewModel.getHeaderText().observe(getViewLifecycleOwner(), text -> binding.includedLayout.primaryText.setText(text));
        viewModel.getHeaderSubtitle().observe(getViewLifecycleOwner(), text -> binding.includedLayout.secondaryText.setText(text));
        viewModel.getHeaderVisibility().observe(getViewLifecycleOwner(), visibility -> binding.includedLayout.getRoot().setVisibility(visibility));

        // The header's action button clears the ingredient filter that the header reports.
        binding.includedLayout.actionButton.setOnClickListener(ThrottledClickListener.fromRunnable(viewModel::clearIngredientFilter));

        // Each stream is observed on the main thread because its handler touches views or starts
        // UI.
        disposables.add(viewModel.getConfirmEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDialog));

        disposables.add(viewModel.getShowAdEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::runAction));

        disposables.add(viewModel.getRefreshEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(interstitialAd::show));

        disposables.add(viewModel.getStartActivityEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::startActivity));

        disposables.add(viewModel.getCookedEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateRecipeCount));

        disposables.add(viewModel.getLoginRequiredEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPlanningOption));

        disposables.add(viewModel.getRemoveConfirmEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showRecipeDialog));

        // Scrolls the list to the index the view model emits.
        disposables.add(viewModel.getScrollToItemEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(binding.recyclerView::scrollToPosition));

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Subscriptions hold the old views; onCreateView adds new ones for the next view.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LOG.log("Destroying");
        // After dispose the composite holds no new subscriptions; anything added later is disposed
        // at once.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_search) {
            // The menu item toggles the box: a hidden box opens and a visible box closes.
            if (binding.autoCompleteView.getVisibility() == View.GONE) {
                if (viewModel.canAddRecipe()) {
                    // Premium users, and users who need no reward, open the search at once. Others
                    // get a prompt whose positive action plays the rewarded ad and then opens the
                    // search.
                    if (billingHelper.isPremium() || !rewardedAd.isRewardNeeded()) {
                        setSearchVisible(true);
                    } else {
                        // preload the ad we're about to show
                        rewardedAd.loadAd(getContext());

                        DialogConfig params = new DialogConfig();
                        params.title = this.getString(R.string.grocery_ad_prompt_title);
                        params.positiveAction = this::showSearchAfterAd;
                        ActivityHelper.showPremiumRequiredForFragment(this, params);
                    }
                }
            } else {
                setSearchVisible(false);
            }

            // The search item is always consumed here, even when adding is not allowed and nothing
            // opens.
            return true;
        } else if (item.getItemId() == R.id.menu_item_help) {
            Analytics.getInstance().firstTimeClicked("help");
            // Help is shown but still falls through to super, whose result is returned.
            HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.RecipePlanning);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.log("Pausing");

        // Hides and empties the box on every pause, so the box is closed and blank when the screen
        // returns.
        setSearchVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.log("Resuming");

        // Logs the screen each time it returns to the foreground.
        Analytics.getInstance().navigateTo(Analytics.Screen.FoodPlanning, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
