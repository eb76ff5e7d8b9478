/*
 * Lets the user edit one stored item, chosen by the id in an EditItemRequest JSON extra, and
 * returns an EditItemResult JSON to the caller. onCreate copies the item's text, permanent flag,
 * list and matching text into fields and fills the form from them. buildEdit compares the form
 * with that copy and yields an EditedItem only for a non-empty, changed edit. Each input listener
 * calls supportInvalidateOptionsMenu, so onCreateOptionsMenu reruns buildEdit and shows the done
 * action only while a change exists. Saving calls itemStore.editItem and then returnResult;
 * deleting calls itemStore.deleteItem and returns a result marked deleted.
 */
package se.melroro.edititem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.binding.FormRowBinding;
import app.help.HelpDialogs;
import app.itemedit.EditItemRequest;
import app.itemedit.EditItemResult;
import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;
import se.melroro.items.ItemAutoCompleteAdapter;
import app.ui.ActivityHelper;
import app.ui.BaseActivity;

public class EditItemActivity extends BaseActivity {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.EditItemActivity");

    /**
     * The state the item had when the screen opened: permanent, listId, originalText and
     * matchingItemText. buildEdit compares the form against these, and the delete result reports
     * them.
     */
    private boolean permanent;
    private int listId;
    private String originalText;
    /**
     * Set only when the item has possible matches; otherwise it stays null, and buildEdit then
     * treats a null or empty current match as unchanged.
     */
    private String matchingItemText;
    private FormRowBinding binding;
    private Server server;
    private ItemsSynchronizer itemStore;
    private ShoppingDatabase itemListStore;
    private long itemId;
    private ServerModels.ItemSource source;
    /**
     * Barcode data copied from the request at the end of onCreate and passed unchanged to every
     * editItem call.
     */
    private String itemTag;
    private ServerModels.BarcodeType barcodeType;
    private ItemAutoCompleteAdapter autoCompleteAdapter;

    public EditItemActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Packs the item id, the edited text, the list, the matching text as displayText and the
     * unchanged source into an EditItemResult. It serializes that with the shared Gson under
     * RESULT_EXTRA, sets RESULT_OK and closes the screen.
     */
    private void returnResult(EditedItem edited) {
        Intent result = new Intent();

        EditItemResult resultObject = new EditItemResult();
        resultObject.itemId = itemId;
        resultObject.text = edited.text;
        resultObject.listId = edited.listId;
        resultObject.source = source;
        resultObject.displayText = edited.matchingText;
        String json = JsonSerializer.getInstance().getGson().toJson(resultObject);

        result.putExtra(EditItemResult.RESULT_EXTRA, json);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Returns null when the trimmed name is empty or nothing differs from the initial state, so a
     * null result means there is nothing to save.
     */
    private EditedItem buildEdit() {
        String itemText = binding.nameInput.getText().toString().trim();
        if (itemText.length() == 0)
            return null;

        // The selected item is null when the match spinner was never given an adapter, which
        // happens for items with no possible matches.
        String matchingItemText = (String) binding.secondSpinner.getSelectedItem();
        // "?" is the placeholder entry inserted at index 0 in onCreate; choosing it means no match
        // and is stored as an empty string.
        if (matchingItemText != null && matchingItemText.equals("?"))
            matchingItemText = "";

        boolean permanent = binding.selectCheckBox.isChecked();

        int listId = this.listId;
        // With no list selected, for example when there are no lists, the item keeps its original
        // list.
        if (binding.firstSpinner.getSelectedItem() != null) {
            listId = ((ServerModels.ItemList) binding.firstSpinner.getSelectedItem()).id;
        }

        // compare with initial state
        if (itemText.equals(originalText)
                && (this.matchingItemText != null || matchingItemText == null || matchingItemText.length() == 0)
                && (this.matchingItemText == null || this.matchingItemText.equals(matchingItemText))
                && permanent == this.permanent
                && this.listId == listId) {
            return null;
        }

        return new EditedItem(itemText, matchingItemText, permanent, listId);
    }

    /**
     * Runs the same store update and result as the done action, after the extra Analytics call.
     */
    private void saveEdit(EditedItem edited) {
        itemStore.editItem(itemId, edited.text, edited.listId, edited.matchingText, edited.permanent, itemTag, barcodeType);
        Analytics.getInstance().onResume();
        returnResult(edited);
    }

    private void discardEdit() {
        Analytics.getInstance().onResume();
        finish();
    }

    /**
     * The permanent flag changes the outcome of buildEdit, so the menu is rebuilt to update the
     * done action.
     */
    private void onPermanentChanged(View view) {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // With pending changes, a yes/no dialog is shown; its first callback saves the edit and
        // its second discards it. Without changes the screen just closes.
        EditedItem edited = buildEdit();
        if (edited != null) {
            ActivityHelper.showYesNo(this, getString(R.string.discard_changes_question), "edit_item_has_changes", () -> saveEdit(edited), () -> discardEdit());
        } else {
            Analytics.getInstance().onResume();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("Creating");

        server = ((MelroroApp) getApplication()).getServer();

        // The form views must be bound before any listener is attached or any field is filled
        // below.
        binding = FormRowBinding.bind(inflateContent(R.layout.form_row));
        setTitle(getString(R.string.edit));

        binding.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                supportInvalidateOptionsMenu();
            }
        });
        // This listener saves on the keyboard action. It applies only if the item is not found,
        // because the listener set later in onCreate replaces it; a TextView holds one editor
        // action listener.
        binding.nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Analytics.getInstance().firstTimeClicked("done");
                EditedItem edited = buildEdit();
                if (edited != null) {
                    itemStore.editItem(itemId, edited.text, edited.listId, edited.matchingText, edited.permanent, itemTag, barcodeType);
                    returnResult(edited);
                } else {
                    finish();
                }
                return true;
            }
        });

        binding.firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                supportInvalidateOptionsMenu();
            }
        });
        binding.secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                supportInvalidateOptionsMenu();
            }
        });

        binding.selectCheckBox.setOnClickListener(this::onPermanentChanged);

        itemStore = ((MelroroApp) getApplication()).getServices().getItemStore();
        itemListStore = ((MelroroApp) getApplication()).getShoppingDatabase();

        Gson gson = JsonSerializer.getInstance().getGson();
        String args = getIntent().getStringExtra(EditItemRequest.ARGS_EXTRA);
        EditItemRequest argsObject = gson.fromJson(args, EditItemRequest.class);
        // The Intent extra must hold EditItemRequest JSON; everything below keys off this id.
        itemId = argsObject.itemId;

        // If no item has this id, finish() is called, but onCreate still runs to the end, so the
        // spinner setup and barcode copy below still happen.
        Optional<? extends Item> item = itemStore.findItemById(itemId);
        if (item.isPresent()) {
            Item i = item.get();
            listId = i.listId_local;
            source = i.source;
            originalText = i.text_local;
            binding.nameInput.setText(originalText);
            permanent = i.isPermanent_local;
            binding.selectCheckBox.setChecked(permanent);
            // The match spinner and its icon are shown only when there are candidate matches; for
            // other items the spinner stays empty, which buildEdit reads as a null match.
            if (i.possibleMatches != null && !i.possibleMatches.isEmpty()) {
                matchingItemText = i.matchingItem_local;
                binding.secondSpinner.setVisibility(View.VISIBLE);
                findViewById(R.id.matchIcon).setVisibility(View.VISIBLE);

                List<String> values = new ArrayList<>(i.possibleMatches);
                // The "?" placeholder at position 0 stands for no match and is the spinner's
                // default selection.
                values.add(0, "?");

                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
                adapter.setDropDownViewResource(androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
                binding.secondSpinner.setAdapter(adapter);

                // An empty stored match skips the lookup and leaves the spinner on "?". A stored
                // match that is not among the candidates also leaves it there.
                if (matchingItemText == null || matchingItemText.length() != 0) {
                    int idx = values.indexOf(matchingItemText);
                    if (idx != -1)
                        binding.secondSpinner.setSelection(idx);
                }
            }

            autoCompleteAdapter = new ItemAutoCompleteAdapter(server, this, R.layout.list_item_text, getApp().getAppComponent());
            // Must run after listId has been set from the item above, because it filters the
            // store's items by that list.
            loadMatchingTexts();
            autoCompleteAdapter.setListener(new ItemAutoCompleteAdapter.Listener() {
                @Override
                public void hideSuggestions() {
                    // Adapter callbacks are posted with runOnUiThread because the views they
                    // change may only be touched on the UI thread.
                    runOnUiThread(() -> hideLoadingBar());
                }

                @Override
                public void showSuggestions() {
                    runOnUiThread(() -> showLoadingBar());
                }

                @Override
                public void onDuplicateItem() {
                    Analytics.getInstance().firstTimeClicked("itemtext_autocomplete_duplicate");
                    binding.nameInput.hideDropDown();
                    runOnUiThread(() -> showDuplicateHelp());
                }

                @Override
                public void onAddItem(String text) {
                    Analytics.getInstance().firstTimeClicked("itemtext_autocomplete_add");
                    runOnUiThread(() -> applySuggestion(text));
                }

                private void showLoadingBar() {
                    binding.loadingBar.setVisibility(View.VISIBLE);
                }

                private void hideLoadingBar() {
                    binding.loadingBar.setVisibility(View.GONE);
                }

                private void showDuplicateHelp() {
                    HelpDialogs.showHelp(EditItemActivity.this, HelpDialogs.HelpTopic.DuplicateItems);
                }

                private void applySuggestion(String s) {
                    // A trailing space is added and the cursor is moved to the end so that typing
                    // continues after the suggestion. The menu is then refreshed because the text
                    // has changed.
                    s += " ";
                    binding.nameInput.setText(s);
                    binding.nameInput.setSelection(s.length());
                    supportInvalidateOptionsMenu();
                }
            });
            binding.nameInput.setAdapter(autoCompleteAdapter);
            binding.nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    Analytics.getInstance().firstTimeClicked("itemtext_autocomplete_select");
                    ActivityHelper.hideKeyboard(EditItemActivity.this);
                    supportInvalidateOptionsMenu();
                }
            });
            // Replaces the save listener set earlier. Once the item is loaded, the keyboard action
            // only hides the keyboard and refreshes the menu, and saving is left to the done
            // action.
            binding.nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Analytics.getInstance().firstTimeClicked("itemtext_add");
                    ActivityHelper.hideKeyboard(EditItemActivity.this);
                    supportInvalidateOptionsMenu();
                    return true;
                }
            });
        } else {
            finish();
        }

        ArrayAdapter<ServerModels.ItemList> adapter1 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemListStore.getItemLists());
        adapter1.setDropDownViewResource(androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        binding.firstSpinner.setAdapter(adapter1);
        // Selects the entry whose id equals the item's list. If none matches, the spinner stays on
        // its first entry, and buildEdit then sees a changed listId.
        for (int i = 0; i != binding.firstSpinner.getCount(); i++) {
            if (((ServerModels.ItemList) binding.firstSpinner.getItemAtPosition(i)).id == listId) {
                binding.firstSpinner.setSelection(i);
                break;
            }
        }

        // Read last, so these are only set after the form is filled; nothing above uses them.
        itemTag = argsObject.barcode;
        barcodeType = argsObject.barcodeType;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_item, menu);
        ActivityHelper.tintMenuDefault(getApplicationContext(), menu);

        // Runs again after each supportInvalidateOptionsMenu, so the done action is visible
        // exactly while buildEdit finds a non-empty, changed edit.
        EditedItem edited = buildEdit();
        MenuItem doneItem = menu.findItem(R.id.action_done);
        doneItem.setVisible(edited != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button follows the same path as the back key, including the
        // unsaved-changes dialog.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            Analytics.getInstance().firstTimeClicked("done");
            EditedItem edited = buildEdit();
            // When there is no change this branch returns nothing itself and falls through to the
            // superclass handler.
            if (edited != null) {
                itemStore.editItem(itemId, edited.text, edited.listId, edited.matchingText, edited.permanent, itemTag, barcodeType);
                returnResult(edited);
                return true;
            }
        } else if (item.getItemId() == R.id.action_delete) {
            Analytics.getInstance().firstTimeClicked("delete");
            // The deleted result carries the original text and list, not the current form values,
            // since the edits are dropped.
            itemStore.deleteItem(itemId);

            Intent result = new Intent();
            EditItemResult resultObject = new EditItemResult();
            resultObject.deleted = true;
            resultObject.itemId = itemId;
            resultObject.text = originalText;
            resultObject.listId = listId;
            resultObject.source = source;
            String json = JsonSerializer.getInstance().getGson().toJson(resultObject);
            result.putExtra(EditItemResult.RESULT_EXTRA, json);
            setResult(RESULT_OK, result);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard that belongs to the name field's window so it does not stay open
        // after the screen leaves.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binding.nameInput.getWindowToken(), 0);
        LOG.info("Pausing");
    }

    @Override
    protected void onResume() {
        super.onResume();

        LOG.info("Resuming");

        Analytics.getInstance().navigateTo(Analytics.Screen.EditItem, this);
    }

    /**
     * Collects the matching texts of all items on the same list as the edited item and gives them
     * to the autocomplete adapter. blockingFirst waits for the publisher's first emission, so this
     * blocks the calling thread until the item set is available.
     */
    private void loadMatchingTexts() {
        List<String> matchingTexts = new ArrayList<>();
        ((Items) getApp().getServices().getItemStore().getItemsPublisher().blockingFirst()).items.forEach(
                i -> {
                    if (i.listId_local == listId)
                        matchingTexts.add(i.matchingItemText);
                }
        );
        autoCompleteAdapter.setItems(matchingTexts);
    }

    /**
     * An immutable-by-use copy of the form values that buildEdit accepted, passed to the store and
     * to returnResult.
     */
    private class EditedItem {
        String text;
        String matchingText;
        boolean permanent;
        int listId;

        public EditedItem(String itemText, String matchingItemText, boolean permanent, int listId) {
            this.text = itemText;
            this.matchingText = matchingItemText;
            this.permanent = permanent;
            this.listId = listId;
        }
    }
}
