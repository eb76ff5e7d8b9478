/*
 * Shows the items of the currently selected shopping list and lets the user add items by typing
 * with autocomplete suggestions, by speech, from a favorites popup or through the barcode scanner,
 * then edit, remove, reorder, sort, share, and bulk delete, move or copy them. Reads come from a
 * view model scoped to the host activity: observed values refresh the list adapter, and RxJava
 * event streams drive dialogs, list pickers, sharing and selection mode. Writes go straight to the
 * item repository taken from the synchronizer. An edit mode, entered by focus, clicks or typing
 * and left on keyboard dismissal, drawer close, pause or list touch, hides the toolbar buttons
 * while the text field is active. A multi-choice action mode replaces the input bar during bulk
 * selection. Undo data for a deleted item and a few flags survive recreation through the
 * saved-instance bundle.
 */
package se.melroro.items;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProviders;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.retailers.SelectStoreArgs;
import app.retailers.SelectStoreContract;
import app.retailers.SelectStoreResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import premium.billing.BillingHelper;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.AdManager;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels.FavoriteItem;
import se.melroro.common.backend.ServerModels.ItemListSortOrder;
import se.melroro.common.backend.ServerModels.ItemSource;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Maybe;
import se.melroro.common.misc.Releaser;
import se.melroro.favoriteitems.FavoriteItemsActivity;
import com.mobeta.android.dslv.DragSortListView;
import se.melroro.recipeplanning.RecipePlanningActivity;
import se.melroro.scanner.ScannerActivity;
import se.melroro.settings.LinksSettingsActivity;

import app.binding.ListScreenBinding;
import app.dialogs.PeriodicDialogs;
import app.help.HelpDialogs;
import app.itemedit.EditItemContract;
import app.itemedit.EditItemRequest;
import app.itemedit.EditItemResult;
import app.ui.ActivityHelper;
import app.ui.BaseActivity;
import app.ui.DialogConfig;
import app.ui.PopupMenus;
import app.ui.SnackbarHelper;
import app.ui.SpeechInput;
import app.ui.SpeechInputImpl;
import app.ui.ThrottledClickListener;

import support.PopupItemAdapter;
import support.SavedStateFactory;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.Wrappers;

public class MyListFragment extends ListFragment {

	private static final Logging.Logger LOG = new Logging.Logger("Melroro.MyListFragment");
	/**
	 * clear() in onDestroyView drops the subscriptions of one view but leaves the container usable
	 * for the next onCreateView; dispose() in onDestroy ends it for good, after which RxJava
	 * disposes anything added immediately.
	 */
	private final CompositeDisposable disposables = new CompositeDisposable();
	private ActionModeCallback actionModeCallback;

	private ShoppingDatabase backend;
	private Server server;
	private ItemsSynchronizer itemRepository;

	private ItemListAdapter itemListAdapter;

	/**
	 * Saved and restored with the instance state and reset to 0 whenever the action mode ends.
	 */
	private int numberOfSelectedItems;

	/**
	 * Mirrors whether the input UI is in edit mode; updateEditMode only touches views when the
	 * requested state differs from this flag, so the two must stay in step.
	 */
	private boolean isEditMode;
	private Handler handler;

	private Synchronizer synchronizer;
	private BillingHelper billingHelper;

	private ListScreenBinding binding;
	private MyListViewModel viewModel;

	/**
	 * The favorite added most recently from the favorites popup and its local id, kept so tapping
	 * that same entry again can delete it; both are reset on every normal resume.
	 */
	private String lastFavoriteText;
	private long lastFavoriteItemId;

	/**
	 * Text handed in through setPendingText; onCreateView copies it into the search field and
	 * clears it.
	 */
	private String pendingText;
	/**
	 * How the current input text came about: Unknown while the field is empty, Manual once typing
	 * starts, AutoComplete after a suggestion is applied or chosen; submitItem passes it to the
	 * repository and resets it.
	 */
	private ItemSource pendingItemSource;
	/**
	 * Text, list id and source of the item last deleted from the editor, used by the undo snackbar
	 * to add it back.
	 */
	private String deletedItemText;
	private int deletedItemListId;
	/**
	 * The chained assignment starts both this and pendingItemSource at Unknown, so
	 * onSaveInstanceState can call ordinal() before any deletion has happened.
	 */
	private ItemSource deletedItemSource = pendingItemSource = ItemSource.Unknown;
	/**
	 * Set when the user agrees to log in from the share help dialog; the next onResume opens the
	 * links settings if the account is no longer anonymous and always clears the flag, so it fires
	 * at most once.
	 */
	private boolean openLinkSettingsOnResume;

	private ActivityResultLauncher<SelectStoreArgs> selectStoreLauncher;
	/**
	 * Opens the item editor for an item id; its result is passed to showUndoDeleteSnackbar.
	 */
	private ActivityResultLauncher<EditItemRequest> speechLauncher;

	private SpeechInput speechInput;
	/**
	 * Local id of the item added from a single speech match; 0 means none, in which case the
	 * snackbar action only records analytics.
	 */
	private long speechEditItemId;

	/**
	 * Registered in onCreate with the wrappers passed to SuperActivityToast.onRestoreState, so a
	 * snackbar restored after recreation can still reach this listener.
	 */
	private final OnClickWrapper speechSuccessEvent = new OnClickWrapper("speech_success", new SuperToast.OnClickListener() {
		@Override
		public void onClick(View button, Parcelable e) {
			Analytics.getInstance().toastClicked(Analytics.ToastType.SpeechItemAdded);

			if (speechEditItemId != 0) {
				Analytics.getInstance().onScreenShown(Analytics.Screen.EditItem);

				EditItemRequest event = new EditItemRequest();
				event.itemId = speechEditItemId;
				speechLauncher.launch(event);
			}
		}
	});

	/**
	 * Undo re-adds the deleted item by its saved text, list id and source through addItemSimple
	 * rather than restoring the old id.
	 */
	private final OnClickWrapper deleteItemSuccessEvent = new OnClickWrapper("delete_item_success", new SuperToast.OnClickListener() {
		@Override
		public void onClick(View button, Parcelable e) {
			Analytics.getInstance().toastClicked(Analytics.ToastType.ItemDeleted);
			itemRepository.addItemSimple(deletedItemText, deletedItemListId, deletedItemSource);
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.log("Creating");

		super.onCreate(savedInstanceState);

		handler = new Handler();

		backend = ((MelroroApp) getActivity().getApplication()).getShoppingDatabase();
		server = ((MelroroApp) getActivity().getApplication()).getServer();
		synchronizer = ((MelroroApp) getActivity().getApplication()).getSynchronizer();
		billingHelper = ((MelroroApp) getActivity().getApplication()).getAppComponent();
		itemRepository = synchronizer.getItemStore();

		// Scoping to the activity lets the view model outlive this fragment's view and be shared
		// with anything else asking the same activity; the factory receives the saved-state
		// bundle.
		viewModel = ViewModelProviders.of(getActivity(), new SavedStateFactory(getActivity(), savedInstanceState)).get(MyListViewModel.class);

		setHasOptionsMenu(true); // for menu items

		// setup snackbar events
		Wrappers snackbarEvents = new Wrappers();
		snackbarEvents.add(speechSuccessEvent);
		snackbarEvents.add(deleteItemSuccessEvent);
		// The same wrapper ids must be added before restoring, otherwise a restored snackbar's
		// button has no listener to call.
		SuperActivityToast.onRestoreState(savedInstanceState, getActivity(), snackbarEvents);

		if (savedInstanceState != null) {
			speechEditItemId = savedInstanceState.getLong("mSpeechEditItemLocalId");
			deletedItemText = savedInstanceState.getString("mDeletedItemText");
			deletedItemListId = savedInstanceState.getInt("mDeletedItemListId", 0);
			// The source is stored by ordinal in onSaveInstanceState, so the restored value
			// depends on the enum's declaration order; a missing key gives 0, the first constant.
			deletedItemSource = ItemSource.values()[savedInstanceState.getInt("mDeletedItemSource", 0)];
			numberOfSelectedItems = savedInstanceState.getInt("mNumberOfSelectedItems", 0);
			openLinkSettingsOnResume = savedInstanceState.getBoolean("mOpenLinkSettingsOnResume");
		}

		selectStoreLauncher = registerForActivityResult(new SelectStoreContract(), (event) -> onStoreSelected((SelectStoreResult) event));
		// An editor result reporting a deletion triggers the undo snackbar; any other result is
		// ignored there.
		speechLauncher = registerForActivityResult(new EditItemContract(), (result) -> showUndoDeleteSnackbar((EditItemResult) result));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = ListScreenBinding.inflate(inflater, container, false);

		// Drag-and-drop reordering starts enabled; the action mode turns it off while items are
		// being selected.
		setDragListener(true);
		binding.sortableList.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				LOG.log("User dragging item at %d", which);
			}
		});

		ItemAutoCompleteAdapter autoCompleteAdapter = new ItemAutoCompleteAdapter(server, getActivity(), R.layout.list_item_autocomplete, billingHelper);
		// The suggestion list follows the view model's matching texts for as long as this view
		// lives.
		viewModel.getMatchingTexts().observe(getViewLifecycleOwner(), autoCompleteAdapter::setItems);
		autoCompleteAdapter.setListener(new ItemAutoCompleteAdapter.Listener() {
			@Override
			public void hideSuggestions() {
				// These callbacks hop to the UI thread before touching views, and show/hide do
				// nothing when the fragment is no longer attached.
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						hideSuggestionsNow();
					});
				}
			}

			@Override
			public void showSuggestions() {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						showSuggestionsNow();
					});
				}
			}

			@Override
			public void onDuplicateItem() {
				Analytics.getInstance().firstTimeClicked("itemtext_autocomplete_duplicate");

				binding.searchView.clearText();

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.DuplicateItems);
					}
				});
			}

			@Override
			public void onAddItem(String itemText) {
				Analytics.getInstance().firstTimeClicked("itemtext_autocomplete_add");

				getActivity().runOnUiThread(() -> {
					applySuggestion(itemText);
				});
			}

			private void showSuggestionsNow() {
				binding.progressBar.setVisibility(View.VISIBLE);
			}

			private void hideSuggestionsNow() {
				binding.progressBar.setVisibility(View.GONE);
			}

			// Appends a space and places the caret after it so typing can continue, e.g. "milk"
			// becomes "milk " with the cursor at 5. The source is set after setText because the
			// text watcher runs during setText and would otherwise leave Manual.
			private void applySuggestion(String suggestion) {
				suggestion += " ";
				binding.searchView.setText(suggestion);
				binding.searchView.setSelection(suggestion.length());
				pendingItemSource = ItemSource.AutoComplete;
			}
		});

		binding.searchView.setAdapter(autoCompleteAdapter);
		binding.searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView p1, View p2, int p3, long p4) {
				Analytics.getInstance().firstTimeClicked("itemtext_autocomplete_select");
				// Choosing a suggestion adds the item at once instead of waiting for the editor
				// action.
				pendingItemSource = ItemSource.AutoComplete;
				submitItem();
			}
		});

		binding.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView p1, int p2, KeyEvent p3) {
				Analytics.getInstance().firstTimeClicked("itemtext_add");

				// Empty message?
				if (binding.searchView.getText().toString().trim().length() == 0) {
					setEditMode(false);
					return false;
				}

				submitItem();
				return true;
			}
		});

		binding.searchView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> onTextFieldClicked()));

		binding.searchView.setOnFocusChangeListener((view, isFocused) -> onTextFocusChanged(view, isFocused));

		binding.searchView.setKeyboardDismissedListener(new CustomAutoCompleteView.KeyboardDismissListener() {
			@Override
			public void onDismiss() {
				// Hiding the keyboard also leaves edit mode so the toolbar buttons come back.
				setEditMode(false);
			}
		});

		binding.editButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				// This button opens the favorites popup.
				openFavoriteItems();
			}
		});

		// Without a camera the scanner button is hidden; with one, the scanner receives the
		// selected list id under "itemListId".
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			binding.addButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Analytics.getInstance().onScreenShown(Analytics.Screen.BarcodeScanner);

					Intent scanner = new Intent(getActivity(), ScannerActivity.class);
					scanner.putExtra("itemListId", viewModel.getSelectedListId().getValue());
					startActivity(scanner);
				}
			});
		} else {
			binding.addButton.setVisibility(View.GONE);
		}

		// Set up voice recognition
		speechInput = new SpeechInputImpl(this, 5 /*requestCode*/, server);

		// The speech button is shown and wired only when speech input is available; results come
		// back through onActivityResult with request code 5.
		if (speechInput.isAvailable()) {
			binding.shareButton.setVisibility(View.VISIBLE);
			binding.shareButton.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onThrottledClick(View v) {
					Analytics.getInstance().firstTimeClicked("speech_start");
					speechInput.start();
				}
			});
		}

		binding.searchView.addTextChangedListener(new TextWatcher() {

			final boolean isUpdating = false;

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps pendingItemSource consistent with the text: clearing the field returns it
				// to Unknown, the first character typed into an empty field turns Unknown into
				// Manual, and an AutoComplete source is kept while text remains. Any non-empty
				// text also enters edit mode.
				boolean hasText = s.length() > 0;

				// Reset source when the message is empty
				if (!hasText) {
					pendingItemSource = ItemSource.Unknown;
				} else if (pendingItemSource == ItemSource.Unknown) {
					pendingItemSource = ItemSource.Manual;
				}

				if (hasText) {
					setEditMode(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});


		// Must follow inflation, since ActionModeCallback builds its ViewSlider from binding views
		// in a field initializer.
		actionModeCallback = new ActionModeCallback();
		binding.sortableList.setMultiChoiceModeListener(actionModeCallback);

		// Starts with whatever items and sort order the view model holds now; later changes arrive
		// through the observers registered below.
		itemListAdapter = new ItemListAdapter(
			getActivity(),
			viewModel.getItems().getValue(),
			viewModel.getSortOrder().getValue(),
			new ItemListAdapter.ActionListener() {
				@Override
				public void onRemove(long itemId) {
					Analytics.getInstance().firstTimeClicked("item_remove");
					// Removal from the row goes straight to the repository with no undo snackbar,
					// unlike deletions made in the editor.
					itemRepository.deleteItem(itemId);
					AdManager.getInstance().show(getActivity());
				}

				@Override
				public void onSelectPossibleMatch(long itemId, String text) {
					Analytics.getInstance().firstTimeClicked("item_select_possible_match");
					itemRepository.editPossibleMatch(itemId, text);
					AdManager.getInstance().show(getActivity());
				}

				@Override
				public void onSpeechEdit(long itemId) {
					openItemEditor(itemId);
				}

				@Override
				public void onCopy(long itemId) {
					viewModel.onCopyItem(itemId);
				}

				@Override
				public void onShowRecipes(int itemId) {
					Analytics.getInstance().firstTimeClicked("item_recipes");

					Intent showRecipes = new Intent(getContext(), RecipePlanningActivity.class);
					// The item id is passed as an int extra under "show_ingredients_for_item".
					showRecipes.putExtra("show_ingredients_for_item", itemId);
					startActivity(showRecipes);
				}

				@Override
				public void onMove(long itemId) {
					viewModel.onMoveItem(itemId);
				}
			}
		);
		setListAdapter(itemListAdapter);

		if (savedInstanceState != null) {
			// Restores the scroll and checked state saved under "mBinding.list" in
			// onSaveInstanceState.
			binding.sortableList.onRestoreInstanceState(savedInstanceState.getParcelable("mBinding.list"));
		}

		// Applies text that was set before the view existed, and clears it so a later view
		// recreation does not apply it again.
		if (pendingText != null) {
			binding.searchView.setText(pendingText);
			pendingText = null;
		}

		((BaseActivity) getActivity()).addDrawerListener(new BaseActivity.DrawerStateListener() {
			@Override
			public void onDrawerOpened() {
			}

			@Override
			public void onDrawerClosed() {
				setEditMode(false);
			}
		});

		// This button opens the sort-order popup; tapping the card opens the premium screen.
		binding.deleteButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showSortMenu()));
		binding.cardView.setOnClickListener(ThrottledClickListener.fromRunnable(() -> showLimitMessage()));

		// Every subscription is collected in disposables and released together in onDestroyView.
		disposables.add(viewModel.getDialogEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::showAccountPrompt));
		// observeOn moves every event to the main thread because each handler touches views or
		// starts activities.
		disposables.add(viewModel.getFragmentEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::runPendingAction));
		// A finish event starts selection mode; a move event opens the list picker with the
		// request's copy flag and callback.
		disposables.add(viewModel.getFinishEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSelectionModeRequested));
		disposables.add(viewModel.getMoveEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onListPickerRequested));
		disposables.add(viewModel.getShareEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::startActivity));
		disposables.add(viewModel.getSnackbarEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::showMessage));

		disposables.add(viewModel.getRefreshEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(this::onAdsChanged));
		// Changes to the selected list id and to the list of item lists both rebuild the adapter
		// from the view model's current values.
		viewModel.getSelectedListId().observe(getViewLifecycleOwner(), this::onItemCountChanged);
		viewModel.getItemLists().observe(getViewLifecycleOwner(), this::onItemsChanged);
		viewModel.getItems().observe(getViewLifecycleOwner(), this::onListUpdated);
		viewModel.getListVisibility().observe(getViewLifecycleOwner(), binding.cardView::setVisibility);
		// The empty-visibility value is used as the enabled state of the input field and the
		// toolbar buttons.
		viewModel.getEmptyVisibility().observe(getViewLifecycleOwner(), this::setInputEnabled);

		return binding.getRoot();
	}

	private void onAdsChanged(Boolean enabled) {
		// The emitted value is ignored; every refresh event just asks the ad manager to show an
		// ad.
		AdManager.getInstance().show(getActivity());
	}

	/**
	 * Shows the empty text instead of the list when the adapter has no rows.
	 */
	public void updateEmptyState() {
		if (itemListAdapter.isEmpty()) {
			binding.emptyText.setVisibility(View.VISIBLE);
			binding.sortableList.setVisibility(View.GONE);
		} else {
			binding.emptyText.setVisibility(View.GONE);
			binding.sortableList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In selection mode a tap toggles the row's checked state instead of opening the editor
		// with the row id.
		if (itemListAdapter.isSelectionMode()) {
			binding.sortableList.setItemChecked(position, !binding.sortableList.isItemChecked(position));
		} else {
			openItemEditor(id);
		}
	}

	@Override
	public void onDestroyView() {
		disposables.clear();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOG.log("Destroying");
		disposables.dispose();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		LOG.log("Starting");
	}

	@Override
	public void onResume() {
		super.onResume();
		LOG.log("Resuming");

		// A pending login for linked devices takes priority: once the user is no longer anonymous
		// the links settings open instead of the normal refresh.
		if (openLinkSettingsOnResume && !AccountHelper.hasAnonymousUid(getContext())) {
			Intent settings = new Intent(getActivity(), LinksSettingsActivity.class);
			startActivity(settings);
		} else {
			Analytics.getInstance().navigateTo(Analytics.Screen.Items, getActivity());

			if (itemListAdapter == null) {
				refreshItemList();
			} else {
				updateItemList();
			}

			lastFavoriteText = null;
			lastFavoriteItemId = 0;
		}

		openLinkSettingsOnResume = false;
	}

	@Override
	public void onPause() {
		LOG.log("Pausing");

		// Leaving the screen ends edit mode so the keyboard is hidden and the buttons are
		// restored.
		setEditMode(false);

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		SuperActivityToast.onSaveState(outState);

		// These keys must match the ones read in onCreate and onCreateView.
		outState.putLong("mSpeechEditItemLocalId", speechEditItemId);
		outState.putString("mDeletedItemText", deletedItemText);
		outState.putInt("mDeletedItemListId", deletedItemListId);
		// Saved by ordinal and restored with ItemSource.values()[...], so both sides depend on the
		// enum order.
		outState.putInt("mDeletedItemSource", deletedItemSource.ordinal());
		outState.putInt("mNumberOfSelectedItems", numberOfSelectedItems);
		outState.putParcelable("mBinding.list", binding.sortableList.onSaveInstanceState());
		outState.putBoolean("mOpenLinkSettingsOnResume", openLinkSettingsOnResume);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOG.log("onActivityResult called " + requestCode);

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 5) { // Speech
			if (resultCode == Activity.RESULT_OK && data != null && speechInput != null) {
				speechInput.handleResult(data, new SpeechInput.ResultCallback() {
					@Override
					public void onResults(final List<String> matches) {
						// isAdded is checked before each UI step because the result can arrive
						// after the fragment has been detached.
						if (matches == null || matches.isEmpty()) {
							if (isAdded()) {
								Toast.makeText(getActivity().getApplicationContext(), R.string.speech_no_result, Toast.LENGTH_SHORT).show();
							}
						} else if (matches.size() == 1) {
							Analytics.getInstance().itemAdded(ItemSource.Voice);
							// The match is passed both as the item text and as the voice text, and
							// the new item's local id is kept so the snackbar action can open it
							// in the editor.
							speechEditItemId = itemRepository.addItemWithVoice(matches.get(0), viewModel.getSelectedListId().getValue(), matches.get(0), ItemSource.Voice).id_local;

							if (isAdded()) {
								AdManager.getInstance().show(getActivity());
								SnackbarHelper.showActionSnackbar(getActivity(), matches.get(0), speechSuccessEvent, Analytics.ToastType.SpeechItemAdded);
							}
						} else {
							Analytics.getInstance().onModalShown(Analytics.ModalType.SpeechResultList);

							if (isAdded()) {
								// Several matches: the user picks one, retries speech, or cancels;
								// a pick adds that match but does not set speechEditItemId.
								new AlertDialog.Builder(getActivity())
									.setTitle(R.string.speech_select)
									.setCancelable(true)
									.setPositiveButton(R.string.speech_try_again, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											Analytics.getInstance().modalDismissed(Analytics.ModalType.SpeechResultList, "retry");
											dialogInterface.dismiss();
											speechInput.start();
										}
									})
									.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int p2) {
											Analytics.getInstance().modalDismissed(Analytics.ModalType.SpeechResultList, "cancel");
											dialog.dismiss();
										}
									})
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialogInterface) {
											Analytics.getInstance().modalDismissed(Analytics.ModalType.SpeechResultList, "cancel");
										}
									})
									.setItems(matches.toArray(new CharSequence[matches.size()]), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Analytics.getInstance().modalDismissed(Analytics.ModalType.SpeechResultList, "select");

											Analytics.getInstance().itemAdded(ItemSource.Voice);
											itemRepository.addItemWithVoice(matches.get(which), viewModel.getSelectedListId().getValue(), matches.get(which), ItemSource.Voice);
											AdManager.getInstance().show(getActivity());
										}
									}).create().show();
							}
						}
					}
				});
			} else {
				LOG.log("Speech failed %d", resultCode);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_items, menu);
		ActivityHelper.tintMenuDefault(getContext(), menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Selection mode can only be entered once items have loaded.
		menu.findItem(R.id.action_select).setEnabled(viewModel.hasItemsLoaded());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Actions are handled only while the fragment is resumed; anything else falls through to
		// the superclass.
		if (isResumed() && item.getItemId() == R.id.action_share) {
			shareItemList();
			return true;
		} else if (isResumed() && item.getItemId() == R.id.action_select) {
			// Selection mode starts only when showCopyAdIfNeeded returns true.
			if (viewModel.showCopyAdIfNeeded()) {
				startSelectionMode();
			}
			return true;
		} else if (isResumed() && item.getItemId() == R.id.action_help) {
			HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.Items);
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Pushes the current items and sort order into the adapter and updates the empty state; it
	 * does nothing before the adapter exists.
	 */
	public void updateItemList() {
		if (itemListAdapter != null) {
			itemListAdapter.updateItems(viewModel.getItems().getValue(), viewModel.getSortOrder().getValue(), false);
			updateEmptyState();
		}
	}

	/**
	 * Skipped while the fragment is detached.
	 */
	private void refreshItemList() {
		if (getActivity() != null) {
			updateItemList();
		}
	}

	/**
	 * Launches store selection with the selected list's id, name and sort order.
	 */
	public void openSelectStore() {
		Analytics.getInstance().onScreenShown(Analytics.Screen.SelectStore);

		SelectStoreArgs args = new SelectStoreArgs();
		args.index = viewModel.getSelectedListId().getValue();
		args.name = viewModel.getSelectedListName().getValue();
		args.sortOrder = viewModel.getSortOrder().getValue();
		selectStoreLauncher.launch(args);
	}

	private void shareItemList() {
		Analytics.getInstance().firstTimeClicked("share");

		// When checkVersionChanged returns 0 for this key a help dialog offers linked devices or
		// sending to others; otherwise the list is exported straight away.
		if (ActivityHelper.checkVersionChanged(getActivity(), "help_mylist_share_version") == 0) {
			Analytics.getInstance().onModalDismissed(Analytics.ModalType.Help, "items_export");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.notification_help_mylist_share));
			builder.setNeutralButton(R.string.notification_help_mylist_share_linked_devices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Help, "items_export", "link");

					// Anonymous users are asked to log in first; confirming sets
					// openLinkSettingsOnResume so the links settings open when the fragment
					// resumes with an account.
					if (AccountHelper.hasAnonymousUid(getContext())) {
						ActivityHelper.showTitledConfirm(getActivity(), "", getString(R.string.common_msg_login_needed), "login_needed", new Runnable() {
							@Override
							public void run() {
								openLinkSettingsOnResume = true;

								Analytics.getInstance().onScreenShown(Analytics.Screen.AccountType);
								ActivityHelper.openLoginFragment(getActivity());
							}
						});
					} else {
						Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsLinks);

						Intent settings = new Intent(getActivity(), LinksSettingsActivity.class);
						startActivity(settings);
					}
				}
			});
			builder.setPositiveButton(R.string.common_send_to_others, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Help, "items_export", "share");

					exportItemList();
				}
			});
			builder.show();
		} else {
			exportItemList();
		}
	}

	private void exportItemList() {
		// Delegates to the view model; share intents it emits are started by the share-event
		// subscription in onCreateView.
		viewModel.onShareClicked();
	}

	private void showSortMenu() {
		// Popup entries are fixed at indexes 0 to 3. The current order marks one entry: Default
		// marks 1, Grouped 2, Manual 3 and any other order 0. setSortOrder maps a chosen index
		// back, e.g. tapping entry 2 stores Grouped and tapping 0 stores Date.
		List<PopupMenus.PopupItem> popupItems = new ArrayList<>();
		popupItems.add(new PopupMenus.PopupItem(getString(R.string.items_sort_order_added), false));
		popupItems.add(new PopupMenus.PopupItem(getString(R.string.items_sort_order_date), false));
		popupItems.add(new PopupMenus.PopupItem(getString(R.string.items_sort_order_grouped), false));
		popupItems.add(new PopupMenus.PopupItem(getString(R.string.items_sort_order_manual), false));
		switch (viewModel.getSortOrder().getValue()) {
			case Default:
				popupItems.get(1).state = Maybe.of(true);
				break;
			case Grouped:
				popupItems.get(2).state = Maybe.of(true);
				break;
			case Manual:
				popupItems.get(3).state = Maybe.of(true);
				break;
			default:
				popupItems.get(0).state = Maybe.of(true);
				break;
		}

		PopupMenus.showMenu(
			getActivity(),
			binding.deleteButton,
			popupItems,
			Gravity.END,
			"items_sort_order",
			(index) -> setSortOrder(index)
		);
	}

	private void showFavoriteMenu() {
		// Builds the popup from stored favorites. Each favorite's match state comes from
		// matchingItemText, or from text when that is null or empty. Favorites in the Permanent
		// state are left out, and Normal ones are built with the flag set to true. A settings
		// entry is always appended last, so its index is size - 1, e.g. two favorites with one
		// Permanent put settings at index 1.
		List<FavoriteItem> favoriteItems = backend.getFavoriteItems();
		List<PopupMenus.PopupItem> popupItems = new ArrayList<>();
		if (favoriteItems.size() == 0) {
			popupItems.add(new PopupMenus.PopupItem(
				getString(R.string.favorite_items_empty), true));
		} else {
			for (int i = 0; i != favoriteItems.size(); i++) {
				String favoriteText = favoriteItems.get(i).matchingItemText;
				if (favoriteText == null || favoriteText.length() == 0) {
					favoriteText = favoriteItems.get(i).text;
				}

				ItemListAdapter.MatchState state = itemListAdapter.getMatchState(favoriteText);
				if (state != ItemListAdapter.MatchState.Permanent) {
					popupItems.add(new PopupMenus.PopupItem(
						favoriteItems.get(i).text, state == ItemListAdapter.MatchState.Normal));
				}
			}
		}
		popupItems.add(new PopupMenus.PopupItem(getString(R.string.menu_settings), false).withChecked(true));

		// The adapter wraps the same list, so popup indexes and list indexes match in
		// onFavoriteMenuSelected.
		PopupItemAdapter adapter = new PopupItemAdapter(getActivity(), popupItems);
		ActivityHelper.showPopupList(getActivity(), binding.editButton, adapter, Gravity.END, (index) -> {
			return onFavoriteMenuSelected(popupItems, adapter, index);
		});
	}

	/**
	 * Returns true only for the settings entry and false for every other entry.
	 */
	private boolean onFavoriteMenuSelected(List<PopupMenus.PopupItem> popupItems, PopupItemAdapter adapter, int index) {
		if (index == popupItems.size() - 1) {
			// The favorites screen requires premium; other users get the premium prompt without
			// the sharing offer.
			if (billingHelper.isPremium()) {
				startActivity(new Intent(getActivity(), FavoriteItemsActivity.class));
			} else {
				DialogConfig config = new DialogConfig();
				config.offerSharing = false;
				ActivityHelper.showPremiumRequiredForFragment(this, config);
			}
			return true;
		} else if (!adapter.getPopupItem(index).disabled) {
			// Items are added only when input is enabled, the same gate submitItem uses. The added
			// item's label and local id are remembered for undo, and its entry is marked selected.
			if (viewModel.getEmptyVisibility().getValue() == Boolean.TRUE) {
				Analytics.getInstance().itemAdded(ItemSource.Favorite);

				lastFavoriteText = adapter.getPopupItem(index).label;
				lastFavoriteItemId = itemRepository.addItemSimple(lastFavoriteText, viewModel.getSelectedListId().getValue(), ItemSource.Favorite).id_local;
				adapter.setSelected(index, true);

				AdManager.getInstance().show(getActivity());
			}
		} else if (adapter.getPopupItem(index).label.equals(lastFavoriteText)) {
			Analytics.getInstance().firstTimeClicked("undo_added_favorite_item");

			itemRepository.deleteItem(lastFavoriteItemId);
			adapter.setSelected(index, false);

			lastFavoriteText = null;
			lastFavoriteItemId = 0;

			AdManager.getInstance().show(getActivity());
		}
		return false;
	}

	private void showItemListPicker(boolean includeAllLists, Releaser onListSelected) {
		// For a move the current list is filtered out; a copy keeps every list. With no options
		// left a toast is shown instead of the dialog.
		List<MyListViewModel.ItemListOption> options = viewModel.getItemLists().getValue();
		if (!includeAllLists) {
			LOG.log("%d %s", viewModel.getSelectedListId().getValue(), viewModel.getSelectedListName().getValue());
			options = options.stream().filter(option -> isOtherItemList(option)).collect(Collectors.toList());
		}

		if (options.size() != 0) {
			ItemListPickerAdapter adapter = new ItemListPickerAdapter(getContext(), options, false);
			ActivityHelper.showListDialog(getContext(), getString(R.string.action_select_list), "select_item_list", adapter, new ActivityHelper.ListDialogListener() {
				@Override
				public void onItemSelected(int index) {
					// The picked row's adapter item id, cast to int, is the list id handed to the
					// caller's Releaser.
					onListSelected.releaseValue((int) adapter.getItemId(index));
				}

				@Override
				public void onCanceled() {
				}
			});
		} else {
			Analytics.getInstance().toastShown(Analytics.ToastType.NoOtherItemLists);
			Toast.makeText(getActivity().getApplicationContext(), R.string.common_msg_no_other_lists, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isOtherItemList(MyListViewModel.ItemListOption option) {
		// Compares against the selected list id unboxed from the view model.
		return option.id != viewModel.getSelectedListId().getValue();
	}

	private void onListPickerRequested(MyListViewModel.ActionRequest requestlistener) {
		showItemListPicker(requestlistener.isCopy, requestlistener.onConfirm);
	}

	private void onSelectionModeRequested(Boolean v) {
		startSelectionMode();
	}

	private void startSelectionMode() {
		// startActionMode calls onCreateActionMode, which may refuse; onDestroyActionMode makes
		// the list long-clickable again.
		binding.sortableList.setLongClickable(false); // prevents entering selection mode twice
		binding.sortableList.startActionMode(actionModeCallback);
	}

	private void runPendingAction(Releaser releaser) {
		// Hands the current activity to whatever action the view model queued.
		releaser.releaseValue(getActivity());
	}

	/**
	 * Only takes effect when onCreateView next runs, since that is the only place the text is
	 * applied.
	 */
	public void setPendingText(String text) {
		pendingText = text;
	}

	private void setSortOrder(int sortOrder) {
		// Inverse of the popup order in showSortMenu: 1 gives Default, 2 Grouped, 3 Manual and any
		// other index Date.
		ItemListSortOrder order;
		switch (sortOrder) {
			case 1:
				order = ItemListSortOrder.Default;
				break;
			case 2:
				order = ItemListSortOrder.Grouped;
				break;
			case 3:
				order = ItemListSortOrder.Manual;
				break;
			default:
				order = ItemListSortOrder.Date;
				break;
		}

		viewModel.setSortOrder(order);
	}

	private void onItemsChanged(List<?> items) {
		refreshItemList();
	}

	private void onItemCountChanged(Integer itemCount) {
		refreshItemList();
	}

	private void onListUpdated(List<?> items) {
		updateItemList();
	}

	private void setInputEnabled(Boolean enabled) {
		// Disabling while editing leaves edit mode first so the keyboard is hidden; checking
		// isEnabled skips that when the field is already disabled.
		if (isEditMode && !enabled && binding.searchView.isEnabled()) {
			setEditMode(false);
		}

		binding.searchView.setEnabled(enabled);
		binding.editButton.setEnabled(enabled);
		binding.shareButton.setEnabled(enabled);
		binding.addButton.setEnabled(enabled);
	}

	private void setDragListener(boolean enabled) {
		if (enabled) {
			// Passing null removes the listener so rows dropped during selection mode are not
			// reordered.
			binding.sortableList.setDropListener((from, to) -> onItemDropped(from, to));
		} else {
			binding.sortableList.setDropListener(null);
		}
	}

	private void onItemDropped(int oldPosition, int newPosition) {
		// Dropping a row back where it started is ignored, so only real moves reach the view
		// model.
		if (oldPosition != newPosition) {
			LOG.log("User dropped item %d at %d", oldPosition, newPosition);
			viewModel.reorderItems(oldPosition, newPosition);
		}
	}

	private void onStoreSelected(SelectStoreResult event) {
	}

	private void openItemEditor(long itemId) {
		EditItemRequest event = new EditItemRequest();
		event.itemId = itemId;
		speechLauncher.launch(event);
	}

	private void showAccountPrompt(DialogConfig config) {
		ActivityHelper.showPremiumRequiredForFragment(this, config);
	}

	private void showMessage(ActivityHelper.InfoDialogParams params) {
		ActivityHelper.showInfoParams(getActivity(), params);
	}

	private void showLimitMessage() {
		ActivityHelper.startPremium(getContext(), Analytics.PremiumSource.LimitMessage);
	}

	private void showUndoDeleteSnackbar(EditItemResult result) {
		// Nothing happens unless the editor reports a deletion. The undo data is stored before
		// showing the 4.5-second snackbar so both the undo action and saved state can see it.
		if (result != null && result.deleted) {
			deletedItemText = result.text;
			deletedItemListId = result.listId;
			deletedItemSource = result.source;

			Analytics.getInstance().toastShown(Analytics.ToastType.ItemDeleted);

			SuperActivityToast snackbar = new SuperActivityToast(getActivity(), SuperToast.Type.BUTTON);
			snackbar.setDuration(4500);
			snackbar.setText(getString(R.string.message_removed_named_item, deletedItemText));
			snackbar.setButtonIcon(SuperToast.Icon.Dark.UNDO, getString(R.string.common_undo));
			snackbar.setOnClickWrapper(deleteItemSuccessEvent);
			snackbar.show();
		}
	}

	private void onTextFieldClicked() {
		setEditMode(true);
	}

	private void onTextFocusChanged(View v, boolean hasFocus) {
		if (hasFocus) {
			setEditMode(true);
		}
	}

	private void exitEditMode() {
		// Same effect as setEditMode(false); used as the delayed step after a list touch.
		updateEditMode(false, true /*accountForNewItemButton*/);
	}

	private boolean onInputTouched(View v, MotionEvent event) {
		// A touch on the list while editing clears the text and hides the keyboard; edit mode ends
		// 100 ms later. Returning true consumes the touch so rows do not react to it.
		binding.searchView.setText("");

		ActivityHelper.hideKeyboardForView(this, binding.searchView);

		// Leave edit mode shortly after the keyboard has been hidden
		handler.postDelayed(() -> exitEditMode(), 100);

		return true;
	}

	private void openFavoriteItems() {
		// Hides the keyboard and shows the first-time help before the favorites popup opens.
		Analytics.getInstance().firstTimeClicked("favorite_items");

		ActivityHelper.hideKeyboardForFragment(this);
		HelpDialogs.showFirstTimeHelp(getActivity(), HelpDialogs.HelpTopic.FavoriteItems);

		showFavoriteMenu();
	}

	private void submitItem() {
		// Adds only when input is enabled and the trimmed text is non-empty, e.g. "  eggs " is
		// stored as "eggs". The source is reset after the add, then either a periodic dialog or an
		// ad is shown, never both. Clearing the field keeps edit mode active for the next item.
		if (viewModel.getEmptyVisibility().getValue() == Boolean.TRUE) {
			String text = binding.searchView.getText().toString().trim();
			if (text.length() != 0) {
				binding.searchView.closeSuggestions();
				Analytics.getInstance().itemAdded(pendingItemSource);

				itemRepository.addItemSimple(text, viewModel.getSelectedListId().getValue(), pendingItemSource);
				pendingItemSource = ItemSource.Unknown;

				if (!PeriodicDialogs.maybeShowPeriodic(getActivity())) {
					AdManager.getInstance().show(getActivity());
				}

				// Reset but don't close input
				binding.searchView.setText("");
			}
		}

	}

	private void setEditMode(boolean enabled) {
		updateEditMode(enabled, true);
	}

	/**
	 * Does nothing when the state is unchanged. Entering hides the four toolbar buttons, clears
	 * the hint and routes list touches to onInputTouched; leaving restores them, hides the
	 * keyboard and moves focus to the root so the field's focus listener can fire on the next tap.
	 * The activity's button is collapsed while editing.
	 */
	private void updateEditMode(boolean enabled, boolean accountForNewItemButton) {
		if (enabled != isEditMode) {
			isEditMode = enabled;

			binding.searchView.setCursorVisible(enabled);
			((BaseActivity) this.getActivity()).setFabExtended(!enabled);

			if (enabled) {
				binding.searchView.setHint("");
				binding.addButton.setVisibility(View.GONE);
				binding.deleteButton.setVisibility(View.GONE);
				binding.editButton.setVisibility(View.GONE);
				binding.shareButton.setVisibility(View.GONE);

				binding.sortableList.setOnTouchListener(this::onInputTouched);
			} else {
				binding.searchView.setHint(R.string.items_text_input_hint);
				binding.addButton.setVisibility(View.VISIBLE);
				binding.deleteButton.setVisibility(View.VISIBLE);
				binding.editButton.setVisibility(View.VISIBLE);
				binding.shareButton.setVisibility(View.VISIBLE);

				binding.sortableList.setOnTouchListener(null);

				ActivityHelper.hideKeyboardForView(this, binding.searchView);
				binding.getRoot().requestFocus();
			}

			binding.progressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Drives bulk selection: it slides the input bar out of view, swaps in the selection menu,
	 * acts on the checked rows and restores everything when the mode ends.
	 */
	private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

		/**
		 * The input bar's six views, slid together and measured as one block.
		 */
		private final ViewSlider viewSlider = new ViewSlider(binding.addButton, binding.editButton,
			binding.deleteButton, binding.shareButton, binding.searchView, binding.progressBar);

		/**
		 * Measured when the mode starts and reused when it ends, so both slides move by the same
		 * distance.
		 */
		private int actionBarHeight;

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// The menu never changes after creation, so false means nothing was updated.
			return false;
		}

		private void updateTitle(ActionMode mode) {
			// The title shows how many rows are checked.
			mode.setTitle(Integer.toString(binding.sortableList.getCheckedItemCount()));
		}

		/**
		 * SparseBooleanArray can hold false entries for rows that were unchecked, so only true
		 * values are kept as positions.
		 */
		List<Integer> getCheckedPositions() {
			List<Integer> positions = new ArrayList<>();
			SparseBooleanArray checkedPositions = binding.sortableList.getCheckedItemPositions();
			for (int i = 0; i != checkedPositions.size(); i++) {
				if (checkedPositions.valueAt(i)) {
					positions.add(checkedPositions.keyAt(i));
				}
			}
			return positions;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			if (item.getItemId() == R.id.action_delete) {
				Analytics.getInstance().selectionModeEnded("delete");

				// Item ids are resolved before mode.finish, because onDestroyActionMode clears the
				// checked choices.
				for (int position : getCheckedPositions()) {
					itemRepository.deleteItem(itemListAdapter.getItemId(position));
				}
				mode.finish();

				AdManager.getInstance().show(getActivity());

				return true;

			} else if (item.getItemId() == R.id.action_move) {

				// Positions are captured before the picker opens; the list id chosen later applies
				// to this snapshot.
				List<Integer> checkedPositions = getCheckedPositions();
				showItemListPicker(false /*includeAllLists*/, new Releaser() {
					@Override
					public void releaseValue(Object listId) {
						moveTo((Integer) listId);
					}

					public void moveTo(Integer listId) {
						Analytics.getInstance().selectionModeEnded("move");

						for (int position : checkedPositions) {
							itemRepository.moveItemToList(itemListAdapter.getItemId(position), listId);
						}
						mode.finish();

						AdManager.getInstance().show(getActivity());
					}
				});
				return true;

			} else if (item.getItemId() == R.id.action_copy_to) {

				List<Integer> checkedPositions = getCheckedPositions();
				showItemListPicker(true /*includeAllLists*/, new Releaser() {
					@Override
					public void releaseValue(Object index) {
						copyTo((Integer) index);
					}

					public void copyTo(Integer listId) {
						Analytics.getInstance().selectionModeEnded("copy");

						// Clear the checked items.
						for (int position : checkedPositions) {
							binding.sortableList.setItemChecked(position, false);
						}

						// Positions are mapped to item ids and copied in one repository call.
						itemRepository.copyItemsToList(checkedPositions.stream().map((pos) -> toItemId(pos)).collect(Collectors.toList()), listId);
						mode.finish();

						AdManager.getInstance().show(getActivity());
					}

					private Long toItemId(Integer pos) {
						return itemListAdapter.getItemId(pos);
					}
				});
				return true;
			} else if (item.getItemId() == R.id.action_select_all) {
				Analytics.getInstance().firstTimeClicked("select_all");

				// Select all checks every enabled row that is not already checked and leaves
				// disabled rows alone.
				for (int i = 0; i < binding.sortableList.getAdapter().getCount(); i++) {
					if (!binding.sortableList.isItemChecked(i) && itemListAdapter.isEnabled(i)) {
						binding.sortableList.setItemChecked(i, true);
					}
				}
				return true;
			}

			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			if (!(actionMode instanceof SupportActionModeWrapper)) {
				return false;
			}

			if (!viewModel.showCopyAdIfNeeded()) {
				return false;
			}

			Analytics.getInstance().selectionModeStarted();

			setDragListener(false);
			itemListAdapter.setSelectionMode(true);

			updateTitle(actionMode);

			getActivity().getMenuInflater().inflate(R.menu.menu_items_select, menu);
			ActivityHelper.tintMenuDefault(getContext(), menu);

			actionBarHeight = viewSlider.getTotalHeight();
			viewSlider.animateSlide(-actionBarHeight, View.GONE);

			binding.sortableList.animate().translationY(-actionBarHeight).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					binding.sortableList.setTranslationY(0);
				}
			});

			((BaseActivity) getActivity()).setFabExtended(false);

			ActivityHelper.hideKeyboardForView(MyListFragment.this, binding.searchView);
			isEditMode = false; // prevent coming back into edit mode when ActionMode exits.

			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
			updateTitle(actionMode);
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			LOG.log("onDestroyActionMode");

			numberOfSelectedItems = 0;

			itemListAdapter.setSelectionMode(false);
			setDragListener(true);

			binding.sortableList.setLongClickable(true); // re-enable clicks from longClickListener
			binding.sortableList.clearChoices();

			viewSlider.animateSlide(0, View.VISIBLE);
			binding.sortableList.animate().translationY(actionBarHeight).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					binding.sortableList.setTranslationY(0);
				}
			});

			((BaseActivity) getActivity()).setFabExtended(true);
		}

		/**
		 * Moves a group of views vertically together and measures the space they cover.
		 */
		private class ViewSlider {

			View[] views;

			public ViewSlider(View... views) {
				this.views = views;
			}

			private static Integer getTopWithMargin(View v) {
				// Requires margin layout params; any other params type throws ClassCastException.
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				return v.getTop() - lp.topMargin;
			}

			private static Integer getBottomWithMargin(View v) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				return v.getBottom() + lp.bottomMargin;
			}

			public void animateSlide(int targetPosition, int targetVisibility) {
				// Each view gets the new visibility only when its own slide finishes, so hiding
				// views stay visible while they move.
				for (View v : views) {
					v.animate().translationY(targetPosition).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							v.setVisibility(targetVisibility);
						}
					});
				}
			}

			public int getTotalHeight() {
				// Span from the smallest top minus margin to the largest bottom plus margin, e.g.
				// top 8 with margin 8 and bottom 112 with margin 8 give 120 - 0 = 120; getAsInt
				// throws if no views were given.
				int minTop = Arrays.stream(views)
					.map(view -> getTopWithMargin(view))
					.mapToInt(m -> m).min().getAsInt();

				int maxBottom = Arrays.stream(views)
					.map(view -> getBottomWithMargin(view))
					.mapToInt(m -> m).max().getAsInt();

				return maxBottom - minTop;
			}
		}
	}
}
