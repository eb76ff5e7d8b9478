/*
 * Screen that lists favorites in a RecyclerView and adds manual favorites from a text field by
 * typing, picking a suggestion or speaking. Input goes to the view model through
 * addManualFavorite, while its LiveData and an Rx stream drive the adapter contents, view
 * visibilities and drag starts. The editing flag tracks edit mode, and updateEditMode alone
 * switches hint, add button, touch listener and keyboard. The activity-scoped view model is
 * fetched in onCreate, which must run before onCreateView uses it.
 */
package app.favorites.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.AutoCompleteListBinding2;
import app.help.HelpDialogs;
import app.ui.ActivityHelper;
import app.ui.BaseActivity;
import app.ui.SpeechInput;
import app.ui.SpeechInputImpl;
import app.ui.ThrottledClickListener;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.items.CustomAutoCompleteView;
import se.melroro.items.ItemAutoCompleteAdapter;

public class FavoriteItemsFragment extends Fragment {

    private static final Logging.Logger LOG= new Logging.Logger("Grocer.FavoriteItemsFragment");

    private AutoCompleteListBinding2 binding;
    private FavoriteItemsViewModel viewModel;
    private FavoritesAdapter adapter;

    private Server server;

    /**
     * True while the input field is in edit mode; only updateEditMode changes it.
     */
    private boolean editing;
    private SpeechInput speechRecognizer;

    private io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

    /**
     * Trims the field text and, if anything remains, closes the dropdown, adds it as a manual
     * favorite and empties the field; blank or whitespace-only input does nothing.
     */
    private void submitInput() {
        String itemText = binding.searchView.getText().toString().trim();
        if (itemText.length() != 0) {

            binding.searchView.closeDropDown();
            viewModel.addManualFavorite(itemText);

            // Clear input
            binding.searchView.setText("");
        }
    }

    private void onInputClicked() {
        setEditMode(true);
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            setEditMode(true);
        }
    }

    /**
     * Runs after the delay that onTouchStart posts.
     */
    private void exitEditMode() {
        updateEditMode(false, true);
    }

    /**
     * While editing, a touch on the list clears the field, hides the keyboard and leaves edit mode
     * 100 ms later; returning true consumes the touch, so the list itself does not react to it.
     */
    private boolean onTouchStart(View view, MotionEvent event) {
        binding.searchView.setText("");
        ActivityHelper.hideKeyboardForView(this, binding.searchView);
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getHandler().postDelayed(this::exitEditMode, 100);
        return true;
    }

    private void setEditMode(boolean editMode) {
        updateEditMode(editMode, true);
    }

    private void updateEditMode(boolean editMode, boolean restoreFocus) {
        // Returns early when the mode is unchanged, so repeated calls from click, focus and text
        // events cause no extra keyboard or focus changes.
        if (editMode == this.editing) {
            return;
        }

        this.editing = editMode;
        binding.searchView.setCursorVisible(editMode);
        // Entering edit mode hides the add button and installs the list touch listener that leaves
        // the mode.
        if (editMode) {
            binding.searchView.setHint("");
            binding.addButton.setVisibility(View.GONE);
            binding.recyclerView.setOnTouchListener(this::onTouchStart);
        }
        else {
            binding.searchView.setHint(R.string.item_text_placeholder);
            binding.addButton.setVisibility(View.VISIBLE);
            binding.recyclerView.setOnTouchListener(null);
            ActivityHelper.hideKeyboardForView(this, binding.searchView);
            binding.getRoot().requestFocus();
        }
        binding.loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.info("onActivityResult called " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the speech input started with request code 5
        if (requestCode == 5) {
            // A cancelled or failed recognition, missing data or a recognizer not yet created ends
            // here and adds nothing.
            if (resultCode != Activity.RESULT_OK || data == null || speechRecognizer == null) {
                LOG.info("Speech failed %d", resultCode);
                return;
            }
            // Only the first recognized result is added; an empty result shows a toast, and only
            // while the fragment is attached, because getActivity is null otherwise.
            speechRecognizer.handleResult(data, results -> {
                if (results != null && !results.isEmpty()) {
                    viewModel.addManualFavorite(results.get(0));
                } else if (isAdded()){
                    Context context = getActivity().getApplicationContext();
                    Toast.makeText(context, R.string.no_word_recognized, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is fetched in the activity's scope, so it outlives this fragment's views;
        // the factory receives the saved state.
        ViewModelProvider.Factory factory = new FavoriteItemsViewModelFactory(getActivity(), savedInstanceState);
        viewModel = ViewModelProviders.of(getActivity(), factory).get(FavoriteItemsViewModel.class);

        server = ((MelroroApp) getActivity().getApplication()).getServer();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favoriteitems_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = AutoCompleteListBinding2.inflate(inflater, container, false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Seeded with the current favorites snapshot; later updates reach it through the observer
        // below.
        adapter = new FavoritesAdapter(viewModel.getFavorites().getValue());

        // The helper is kept in a local so the sync stream below can start drags on it.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
        binding.recyclerView.setAdapter(adapter);

        // Observers are bound to the view lifecycle, so they stop with the view and are added
        // again on the next onCreateView.
        viewModel.getFavorites().observe(getViewLifecycleOwner(), adapter::submitItems);

        // Each of these three streams supplies a View visibility value that goes straight to the
        // field, the list or the progress bar.
        viewModel.getItems().observe(getViewLifecycleOwner(), binding.searchView::setVisibility);
        viewModel.getSpacingVisibility().observe(getViewLifecycleOwner(), binding.recyclerView::setVisibility);
        viewModel.getProgressVisibility().observe(getViewLifecycleOwner(), binding.progressBar::setVisibility);

        // Each sync item is handled on the main thread as a ViewHolder whose drag is started, so
        // an item of another type fails the cast; the subscription lives in disposables.
        disposables.add(viewModel.getSyncState().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(viewHolder -> itemTouchHelper.startDrag((RecyclerView.ViewHolder) viewHolder)));

        ItemAutoCompleteAdapter suggestionsAdapter = new ItemAutoCompleteAdapter(server, getActivity(), R.layout.dropdown_item, null);
        suggestionsAdapter.setListener(new ItemAutoCompleteAdapter.Listener() {

            // UI changes are posted to the main thread and skipped when getActivity returns null
            // because the fragment is detached.
            @Override
            public void hideSuggestions() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::hideLoadingBar);
                }
            }

            @Override
            public void showSuggestions() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::showLoadingBar);
                }
            }

            // Duplicate notices have no effect on this screen.
            @Override
            public void onDuplicateItem() { }

            // Appends a space and puts the cursor at the end; for example milk becomes "milk "
            // with the cursor at 5, ready for more typing.
            private void insertText(String text) {
                final String value = text + " ";
                binding.searchView.setText(value);
                binding.searchView.setSelection(value.length());
            }

            @Override
            public void onAddItem(String text) {
                // Tracker
                Analytics.getInstance().firstTimeClicked("manual_favorite_autocomplete_add");

                // Fills the field with the suggestion on the main thread instead of adding it.
                getActivity().runOnUiThread(() -> insertText(text));
            }

            private void hideLoadingBar() {
                binding.loadingBar.setVisibility(View.GONE);
            }

            private void showLoadingBar() {
                binding.loadingBar.setVisibility(View.VISIBLE);
            }
        });

        binding.searchView.setAdapter(suggestionsAdapter);
        binding.searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Analytics.getInstance().firstTimeClicked("manual_favorite_autocomplete_select");
                submitInput();
            }
        });

        binding.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Tracker
                Analytics.getInstance().firstTimeClicked("itemtext_add");

                // An empty field ends edit mode and returns false, so the action is not consumed;
                // any other text is submitted and the action consumed.
                if (binding.searchView.getText().toString().trim().length() == 0) {
                    setEditMode(false);
                    return false;
                }
                submitInput();
                return true;
            }
        });

        binding.searchView.setOnClickListener(ThrottledClickListener.fromRunnable(this::onInputClicked));
        binding.searchView.setOnFocusChangeListener(this::onFocusChanged);

        binding.searchView.setKeyboardDismissedListener(new CustomAutoCompleteView.KeyboardDismissListener() {
            @Override
            public void onDismiss() {
                setEditMode(false);
            }
        });

        // Speech recognizer
        speechRecognizer = new SpeechInputImpl(this, 5, server);
        // The add button is shown and wired to speech only when recognition is available; its
        // result comes back through onActivityResult with request code 5.
        if (speechRecognizer.isAvailable()) {
            binding.addButton.setVisibility(View.VISIBLE);
            binding.addButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Tracker
                    Analytics.getInstance().firstTimeClicked("speech_start");

                    speechRecognizer.start();
                }
            });
        }

        // Enter edit mode as soon as text is typed
        binding.searchView.addTextChangedListener(new TextWatcher() {

            final boolean enabled = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text, including text set by insertText, enters edit mode; clearing
                // the field does not leave it.
                if (s.length() > 0) {
                    setEditMode(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes the drag subscription made in onCreateView; clear, unlike dispose, keeps the
        // container usable when the view is created again.
        disposables.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.FavoriteItems);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen on every resume, not only the first display.
        Analytics.getInstance().navigateTo(Analytics.Screen.FavoriteItems, getContext());
    }
}
