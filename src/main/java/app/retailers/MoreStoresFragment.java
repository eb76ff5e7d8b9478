/*
 * Runs a screen for finding, adding, deleting and picking stores, with its data kept in the
 * inherited viewModel. The toolbar SearchView writes each new text into query and calls refresh,
 * which passes it to viewModel.search; opening search clears the list and closing it resets the
 * query. onCreateView binds every store-list state the viewModel publishes into a
 * StoreActionsSection, which calls back into onStoreSelected or onOrderSelected. Picking a store
 * sends an ItemListRequest through the inherited storeLauncher, and searchView must already be set
 * by onCreateOptionsMenu before that happens.
 */
package app.retailers;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Maybe;

import app.R;
import app.binding.CardListBinding2;
import app.listitem.ItemListRequest;
import app.ui.ActivityHelper;
import app.ui.ThrottledClickListener;

public class MoreStoresFragment extends BaseStoreFragment implements StoreActionsSection.StoreActionsListener {

    private static final Logging.Logger LOG = new Logging.Logger("Shoplist.MoreStoresFragment");

    private SearchView searchView;
    /**
     * Current search text, never null: the text listener maps a null filter to an empty string and
     * closing the search resets it to empty.
     */
    private String query = "";

    private void refresh() {
        this.viewModel.search(Maybe.of(query));
    }

    /**
     * Shows a dialog with a text box for a new store name. OK trims the text and persists it only
     * when something remains, so "  Deli " saves "Deli" while a blank entry saves nothing; both
     * buttons report the dismissal to Analytics with "ok" or "cancel".
     */
    private void showNewStoreDialog(String str) {
        Analytics.getInstance().onModalShown(Analytics.ModalType.NewStore);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(2131952253);

        final View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.item_two_edit_text, null);
        final EditText editText = view.findViewById(R.id.titleBox);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.NewStore, "ok");
                String trim = editText.getText().toString().trim();
                if (trim.length() != 0) {
                    MoreStoresFragment.this.viewModel.persistStoreAdded(trim);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.NewStore, "cancel");
            }
        });
        Dialog dialog = builder.create();
        // Asks for the soft keyboard to open with the dialog; this is set on the created dialog's
        // window before show.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * StoreActionsSection calls this with a row index, and the index goes straight to deleteStore.
     */
    @Override
    public void onOrderSelected(int index) {
        this.viewModel.deleteStore(index);
    }

    @Override
    public void onCreate(Bundle icicle) {
        LOG.info("Creating");
        super.onCreate(icicle);
        // Without this flag the fragment would not receive onCreateOptionsMenu,
        // onPrepareOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_select_store, menu);
        ActivityHelper.tintMenuDefault(getContext(), menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setQueryHint(getText(R.string.search_store_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String filter) {
                // Only a changed text triggers a search, so repeated callbacks with the same text
                // do not query again.
                if (!query.equals(filter)) {
                    if (filter == null) {
                        query = "";
                    } else {
                        query = filter;
                    }
                    refresh();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String str) {
                Analytics.getInstance().firstTimeClicked("search_submit");
                refresh();
                return true;
            }
        });
        searchView.setOnSearchClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Analytics.getInstance().firstTimeClicked("search_start");
                // Opening the search empties the shown list and hides the add item until onClose
                // invalidates the menu and onPrepareOptionsMenu sets it again.
                viewModel.clearStoreList();
                menu.findItem(R.id.actionSelect).setVisible(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                query = "";
                viewModel.closeSearch();
                getActivity().supportInvalidateOptionsMenu();
                // Returning false lets SearchView carry out its own close handling after the query
                // is reset.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        CardListBinding2 binding = CardListBinding2.inflate(layoutInflater, viewGroup, false);

        StoreActionsSection storeActionsSection = new StoreActionsSection(getContext(), this);

        binding.listView.setAdapter(storeActionsSection);
        binding.listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Bound to the view lifecycle so the section stops receiving states once the view is
        // destroyed; each state is cast to StoreItemsState.
        this.viewModel.getStoreList().observe(getViewLifecycleOwner(), state -> storeActionsSection.bindStore((StoreItemsState) state));
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        LOG.info("Destroying");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item, and only while the fragment is resumed, opens the new-store dialog;
        // everything else falls through to the base class.
        if (!isResumed() || item.getItemId() != R.id.actionSelect) {
            return super.onOptionsItemSelected(item);
        }
        Analytics.getInstance().firstTimeClicked("add");
        showNewStoreDialog(null);
        return true;
    }

    @Override
    public void onPause() {
        LOG.info("Pausing");
        super.onPause();
        ActivityHelper.hideKeyboardForFragment(this);
        // Leaving the screen hides the keyboard and closes any open search in the viewModel.
        this.viewModel.closeSearch();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.actionSelect).setVisible(this.viewModel.isStoreListEnabled());
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.info("Resuming");
        Analytics.getInstance().navigateTo(Analytics.Screen.MoreStores, getContext());
        getActivity().setTitle(getContext().getString(R.string.title_section_select_store));
        this.viewModel.refresh();
    }

    /**
     * Builds the request with the customer id as listId, the store id as page and the store name
     * as query, then launches it; clearFocus needs searchView from onCreateOptionsMenu.
     */
    @Override
    public void onStoreSelected(int storeId, String storeName) {
        Analytics.getInstance().firstTimeClicked("selected");
        this.searchView.clearFocus();
        ItemListRequest r = new ItemListRequest();
        r.listId = this.viewModel.getCustomerId();
        r.page = storeId;
        r.query = storeName;
        this.storeLauncher.launch(r);
    }
}
