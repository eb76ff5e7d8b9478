/*
 * Runs the recipe box screen: a searchable recipe list, a sort submenu, tag chips and a content
 * panel toggled by the save button, all driven by a RecipeBoxViewModel scoped to the host
 * activity. LiveData values are observed against the view lifecycle and pushed straight into the
 * binding. One-shot RxJava event streams are collected in a CompositeDisposable that is cleared
 * when the view is destroyed. The options menu can be built after the view, so the sort observers
 * skip their work while the menu is still null, and onCreateOptionsMenu reads the current values
 * itself. Query-change callbacks stay muted from onCreate until onResume.
 */
package se.melroro.recipebox;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.RecipeDetailBinding2;
import app.dialogs.ProgressDialogFragment;
import app.help.HelpDialogs;
import app.recipeedit.NewRecipeRequest;
import app.recipeedit.RecipeEditContract;
import app.recipeedit.RecipeEditResult;
import app.ui.ActivityHelper;
import app.ui.DialogConfig;
import app.ui.ThrottledClickListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

import java.util.List;

import se.melroro.ads.AdManager;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

public class RecipeBoxFragment extends Fragment {

	private static final Logging.Logger LOG = new Logging.Logger("Melroro.RecipeBoxFragment");

	/**
	 * Taken from the activity's ViewModelProvider, so it outlives this fragment's view and is
	 * shared with anything else that asks the same activity for it.
	 */
	private RecipeBoxViewModel viewModel;
	/**
	 * Created in onCreate on the main thread, so posted work runs on the main looper.
	 */
	private Handler handler;
	private SearchManager searchManager;
	private SearchView searchView;

	/**
	 * Package-private so the icon animation callbacks can reach the save button; replaced on each
	 * onCreateView.
	 */
	RecipeDetailBinding2 binding;
	private RecipeAdapter adapter;
	private LinearLayoutManager layoutManager;

	private ActivityResultLauncher createRecipeLauncher;
	private ProgressDialogFragment loadingDialog;
	/**
	 * Null until onCreateOptionsMenu runs; the sort observers check for this.
	 */
	private SubMenu sortMenu;
	/**
	 * Cleared rather than disposed in onDestroyView, so the same container can take the next
	 * view's subscriptions.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

	/** True until the fragment is resumed, to suppress callbacks on query text changes */
	private boolean suppressQueryChanges;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.info("Creating");

		// May be null, in which case onCreateOptionsMenu disables the search item.
		searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		handler = new Handler();

		suppressQueryChanges = true;

		// The factory is used only when the activity has no model yet; it passes the launching
		// intent and this fragment's saved state as the model's default arguments.
		viewModel = ViewModelProviders.of(getActivity(), new RecipeBoxViewModelFactory(getActivity(), getActivity().getIntent(), savedInstanceState)).get(RecipeBoxViewModel.class);

		setHasOptionsMenu(true);

		Analytics.getInstance().navigateTo(Analytics.Screen.RecipeBox, getActivity());

		HelpDialogs.showFirstTimeHelp(getActivity(), HelpDialogs.HelpTopic.RecipeBox);

		// Registered in onCreate because registerForActivityResult must be called before the
		// fragment is started; both the add menu item and the empty-state link launch it.
		createRecipeLauncher = registerForActivityResult(new RecipeEditContract(), this::onRecipeCreated);
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_recipebox, menu);

		ActivityHelper.tintMenuDefault(getContext(), menu);

		sortMenu = menu.findItem(R.id.menu_sort).getSubMenu();
		// Each item id is the SortOrder ordinal plus one, keeping ids at 1 and above (0 is
		// Menu.NONE); onOptionsItemSelected subtracts the one again. checkSortOption and
		// setSortMenuVisible treat an item's position as its ordinal, so this order must follow
		// the SortOrder declaration order.
		sortMenu.add(0, SortOrder.None.ordinal() + 1, 0, R.string.menu_sort_random);
		sortMenu.add(0, SortOrder.Newest.ordinal() + 1, 0, R.string.menu_sort_newest);
		sortMenu.add(0, SortOrder.Alphabetical.ordinal() + 1, 0, R.string.menu_sort_alphabetical);
		sortMenu.add(0, SortOrder.MostCooked.ordinal() + 1, 0, R.string.menu_sort_most_cooked);
		sortMenu.add(0, SortOrder.LeastCooked.ordinal() + 1, 0, R.string.menu_sort_least_cooked);
		sortMenu.add(0, SortOrder.LatestCooked.ordinal() + 1, 0, R.string.menu_sort_last_cooked);
		sortMenu.add(0, SortOrder.EarliestCooked.ordinal() + 1, 0, R.string.menu_sort_first_cooked);
		sortMenu.add(0, SortOrder.ShortestCookingTime.ordinal() + 1, 0, R.string.menu_sort_fastest);
		sortMenu.add(0, SortOrder.HighestGrade.ordinal() + 1, 0, R.string.menu_sort_highest_grade);
		sortMenu.add(0, SortOrder.ForgottenFavorites.ordinal() + 1, 0, R.string.menu_sort_forgotten_favorites);
		sortMenu.add(0, SortOrder.Random.ordinal() + 1, 0, R.string.menu_randomize_sort);
		// Makes every item checkable and checks the one whose id matches the current sorting, e.g.
		// a sorting with ordinal 2 checks the item with id 3.
		for (int i = 0; i != sortMenu.size(); i++) {
			sortMenu.getItem(i).setCheckable(true);
			if (sortMenu.getItem(i).getItemId() == viewModel.getSorting().getValue().ordinal() + 1) {
				sortMenu.getItem(i).setChecked(true);
			}
		}
		// Hides the relevance entry only when the view model says false explicitly; a null value
		// leaves it visible.
		if (Boolean.FALSE.equals(viewModel.getRelevanceSortVisible().getValue())) {
			sortMenu.getItem(SortOrder.None.ordinal()).setCheckable(false);
			sortMenu.getItem(SortOrder.None.ordinal()).setVisible(false);
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		// Without a search service, an action view or a host activity, the search item is disabled
		// and no listeners are attached.
		if (searchManager == null || searchView == null || getActivity() == null) {
			searchItem.setEnabled(false);
		} else {

			// Associate searchable configuration with the SearchView
			searchView.setSearchableInfo(
					searchManager.getSearchableInfo(getActivity().getComponentName()));
			// Leaves 112dp of the fragment's width for the other action bar items, e.g. a 1080px
			// view at 3x density gives 1080 - 336 = 744px; getView() must already exist here.
			searchView.setMaxWidth(getView().getWidth() - (ActivityHelper.dpToPx(112)));

			LOG.info("Setup search view, query text: %s", viewModel.getQuery().getValue());
			// A non-empty saved query reopens the search field expanded, showing that query as its
			// hint without taking the focus.
			if (viewModel.getQuery().getValue() != null && viewModel.getQuery().getValue().length() != 0) {
				// Restore saved view state
				searchView.clearFocus();
				searchView.setIconified(false);
				searchView.setQueryHint(viewModel.getQuery().getValue());

				// Clear the focus again once pending UI work has run
				handler.post(new Runnable() {
					@Override
					public void run() {
						searchView.clearFocus();
					}
				});
			} else {
				searchView.setIconified(true);
				searchView.setQueryHint(getText(R.string.menu_search));
			}

			// Detect a click on the search button
			searchView.setOnSearchClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					// Detect the first time this button is clicked
					Analytics.getInstance().firstTimeClicked("search");
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// While muted, text set during setup or restore is not forwarded; true is
					// returned either way, so the event counts as handled.
					if (!suppressQueryChanges) {
						LOG.info("New query text: %s", newText);
						viewModel.onQueryTextChanged(newText);
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					// Results already follow each text change, so submit only drops the focus to
					// hide the keyboard; returning true stops the SearchView from launching its
					// searchable activity.
					searchView.clearFocus();
					return true;
				}
			});

			// Detect cancel of search
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					LOG.info("User closed the search");

					viewModel.clearSearch();

					// Returning false lets the SearchView go on with its default close, clearing
					// the text and collapsing.
					return false;
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = RecipeDetailBinding2.inflate(inflater, container, false);

		// Throttled clicks on the save button toggle the content panel.
		binding.saveButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::togglePanel));

		layoutManager = new LinearLayoutManager(getContext());
		binding.itemList.setLayoutManager(layoutManager);

		// Seeded with the current items so a recreated view shows the list at once; the observer
		// below then submits each new list.
		adapter = new RecipeAdapter(viewModel.getItems().getValue());
		binding.itemList.setAdapter(adapter);

		viewModel.getItems().observe(getViewLifecycleOwner(), adapter::submitItems);

		// Layout changes, scroll-state changes and scrolls all report the same first and last
		// visible positions; with no visible items both are RecyclerView.NO_POSITION (-1).
		binding.itemList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Notify the view model of the visible range of recipes
				viewModel.onScrollChanged(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
			}
		});

		binding.itemList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Notify the view model of the visible range of recipes
				viewModel.onScrollChanged(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Notify the view model of the visible range of recipes
				viewModel.onScrollChanged(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
			}
		});

		// Each observer binds one view-model value directly to a view property, so visibility and
		// text follow the model without extra state here.
		viewModel.getEmptyStateVisibility().observe(getViewLifecycleOwner(), binding.summaryText::setVisibility);
		viewModel.getListVisibility().observe(getViewLifecycleOwner(), binding.itemList::setVisibility);
		viewModel.getRelevanceSortVisible().observe(getViewLifecycleOwner(), this::setSortMenuVisible);
		viewModel.getSorting().observe(getViewLifecycleOwner(), this::checkSortOption);
		viewModel.getMessage().observe(getViewLifecycleOwner(), binding.emptyText::setText);
		viewModel.getRecipeListVisibility().observe(getViewLifecycleOwner(), binding.saveButton::setVisibility);
		viewModel.getItemsVisibility().observe(getViewLifecycleOwner(), binding.emptyText::setVisibility);

		viewModel.getRecipes().observe(getViewLifecycleOwner(), this::renderChips);

		viewModel.getEmptyMessage().observe(getViewLifecycleOwner(), this::bindSearchText);

		viewModel.getLoading().observe(getViewLifecycleOwner(), this::showSavingDialog);

		// These four streams are handled on whichever thread the view model emits on; the later
		// four are moved to the main thread before they touch dialogs or ads.
		disposables.add(viewModel.getScrollEvents().subscribe(this::scrollToPosition));

		disposables.add(viewModel.getTagDialogEvents().subscribe(this::handleNavigationEvent));

		disposables.add(viewModel.getFragmentEvents().subscribe(this::runActivityAction));

		disposables.add(viewModel.getNavigationEvents().subscribe(this::startIfResumed));

		disposables.add(viewModel.getDialogEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleShareEvent));

		disposables.add(viewModel.getRemoveConfirmEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleDeleteEvent));

		disposables.add(viewModel.getErrorEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleOpenEvent));

		disposables.add(viewModel.getReloadEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::showAd));

		return binding.getRoot();
	}

	private void handleOpenEvent(ActivityHelper.ServerErrorParams params) {
		ActivityHelper.handleServerError(getActivity(), params);
	}

	private void handleDeleteEvent(ActivityHelper.ConfirmDialogParams params) {
		ActivityHelper.showConfirmParams(getActivity(), params);
	}

	private void handleShareEvent(ActivityHelper.InfoDialogParams params) {
		ActivityHelper.showInfoParams(getActivity(), params);
	}

	/**
	 * Navigation intents that arrive while the fragment is not resumed are dropped, not queued.
	 */
	private void startIfResumed(Intent intent) {
		if (isResumed()) {
			startActivity(intent);
		}
	}

	/**
	 * Runs an action supplied by the view model against the current host activity.
	 */
	private void runActivityAction(Releaser action) {
		action.releaseValue(getActivity());
	}

	private void handleNavigationEvent(DialogConfig config) {
		ActivityHelper.showPremiumRequiredForFragment(this, config);
	}

	/**
	 * The emitted value is ignored; every reload event shows an ad.
	 */
	private void showAd(Boolean result) {
		AdManager.getInstance().show(getActivity());
	}

	/**
	 * Handles a link click in the empty-state text the same way as the add menu item; the link
	 * target is ignored, and true is returned even when there is no server connection and nothing
	 * launches.
	 */
	private boolean onEmptyText(String link) {
		Analytics.getInstance().firstTimeClicked("empty_text");
		if (ActivityHelper.ensureServerConnection(getActivity())) {
			Analytics.getInstance().onScreenShown(Analytics.Screen.EditRecipe);
			NewRecipeRequest request = new NewRecipeRequest();
			createRecipeLauncher.launch(request);
		}
		return true;
	}

	/**
	 * Sets the empty-state text, then routes its links to onEmptyText and underlines them; both
	 * steps run again for every new text.
	 */
	private void bindSearchText(CharSequence text) {
		binding.summaryText.setText(text);
		ActivityHelper.interceptLinks(binding.summaryText, this::onEmptyText);
		ActivityHelper.underlineTextViewLinks(binding.summaryText);
	}

	/**
	 * A null result is ignored; otherwise the new recipe's id goes to the view model as the
	 * pending scroll target.
	 */
	private void onRecipeCreated(RecipeEditResult result) {
		if (result != null) {
			viewModel.setPendingScrollPosition(result.recipeId);
		}
	}

	/**
	 * Shows or hides the relevance entry at position SortOrder.None.ordinal(); before the menu
	 * exists this does nothing, and onCreateOptionsMenu applies the value instead.
	 */
	private void setSortMenuVisible(boolean visible) {
		if (sortMenu != null) {
			sortMenu.getItem(SortOrder.None.ordinal()).setCheckable(visible);
			sortMenu.getItem(SortOrder.None.ordinal()).setVisible(visible);
		}
	}

	/**
	 * Skipped when the fragment is no longer attached, since the event can arrive after the view
	 * is gone.
	 */
	private void scrollToPosition(int position) {
		if (isAdded()) {
			LOG.info("Scrolling to position %d", position);
			layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Keeps the shown dialog so that a later false can dismiss it; a false with no dialog showing
	 * does nothing.
	 */
	private void showSavingDialog(Boolean show) {
		if (show) {
			loadingDialog = ActivityHelper.showFragmentProgress(getActivity(), R.string.saving, "saving");
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * Checks the item whose position equals the ordinal and unchecks the rest, e.g. ordinal 1
	 * checks the second item; item ids are not consulted here.
	 */
	private void checkSortOption(SortOrder sortOrder) {
		if (sortMenu != null) {
			for (int i = 0; i < sortMenu.size(); i++) {
				sortMenu.getItem(i).setChecked(sortOrder.ordinal() == i);
			}
		}
	}

	/**
	 * Rebuilds every chip on each update: the existing chips are removed, and each tag gets a
	 * suggestion-style chip with its label, selection state and a throttled click that runs the
	 * tag's own action.
	 */
	private void renderChips(List<TagItem> tags) {
		binding.tagGroup.removeAllViews();
		for (TagItem tag : tags) {
			Chip chip = new Chip(binding.getRoot().getContext());
			chip.setText(tag.label);
			chip.setSelected(tag.selected);
			chip.setChipDrawable(ChipDrawable.createFromAttributes(binding.getRoot().getContext(), null, 0, R.style.Widget_Material3_Chip_Suggestion));
			chip.setTextColor(ContextCompat.getColorStateList(binding.getRoot().getContext(), R.color.chip_text));
			chip.setOnClickListener(ThrottledClickListener.fromRunnable(tag.onClick));
			binding.tagGroup.addView(chip);
		}
	}

	/**
	 * GONE shows the panel and any other visibility hides it; the icon animation starts either
	 * way, and its callback swaps in the next icon when it ends. The icon must be an
	 * AnimatedVectorDrawable or the cast throws.
	 */
	private void togglePanel() {
		if (binding.contentScroll.getVisibility() == View.GONE) {
			binding.contentScroll.setVisibility(View.VISIBLE);

			((AnimatedVectorDrawable) binding.saveButton.getIcon()).registerAnimationCallback(new ExpandIconCallback(this));
			((AnimatedVectorDrawable) binding.saveButton.getIcon()).start();
		} else {
			binding.contentScroll.setVisibility(View.GONE);

			((AnimatedVectorDrawable) binding.saveButton.getIcon()).registerAnimationCallback(new CollapseIconCallback(this));
			((AnimatedVectorDrawable) binding.saveButton.getIcon()).start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu clicks are handled only while resumed; otherwise they fall through to the default
		// handling.
		if (isResumed()) {
			int id = item.getItemId();
			if (id == R.id.menu_add) {
				Analytics.getInstance().firstTimeClicked("add");

				if (ActivityHelper.ensureServerConnection(getActivity())) {
					Analytics.getInstance().onScreenShown(Analytics.Screen.EditRecipe);
					NewRecipeRequest request = new NewRecipeRequest();
					createRecipeLauncher.launch(request);
				}
			} else if (id == R.id.menu_help) {
				Analytics.getInstance().firstTimeClicked("help");
				HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.RecipeBox);
			} else if (item.getItemId() >= 1 && item.getItemId() < SortOrder.values().length + 1) {
				SortOrder sortOrder = SortOrder.values()[item.getItemId() - 1];
				viewModel.setSorting(sortOrder);
				Analytics.getInstance().setRecipeBoxSortOrder(Analytics.toSnakeCase(sortOrder));
			} else {
				return super.onOptionsItemSelected(item);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroyView() {
		// The view model outlives this view, so its event subscriptions end with the view.
		disposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		LOG.info("Pausing");
	}

	@Override
	public void onResume() {
		super.onResume();

		LOG.info("Resuming");

		// Track the page view in Analytics
		Analytics.getInstance().navigateTo(Analytics.Screen.RecipeBox, getActivity());

		// Keep a restored query from taking the focus
		if (viewModel.getQuery().getValue() != null && viewModel.getQuery().getValue().length() != 0) {
			if (searchView != null) {
				searchView.clearFocus();
			}
		}

		// Query callbacks start flowing only now, after any restored text and focus have been set
		// up.
		suppressQueryChanges = false;

		// Refresh the list to display possible changes
		viewModel.refreshRecipes();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the list's scroll state under "listState" for onViewStateRestored to hand back to
		// the layout manager.
		outState.putParcelable("listState", layoutManager.onSaveInstanceState());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// Only a recreated fragment has a saved bundle; on first creation the list keeps its
		// default position.
		if (savedInstanceState != null) {
			Parcelable listState = savedInstanceState.getParcelable("listState");
			layoutManager.onRestoreInstanceState(listState);
		}
	}
}
