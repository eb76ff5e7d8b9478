package se.melroro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProviders;

import app.ui.ActivityHelper;
import app.ui.BaseActivity;
import app.ui.ThrottledClickListener;

import se.melroro.common.misc.AccountHelper;
import se.melroro.itemlists.ItemListActivity;
import se.melroro.items.MyListFragment;
import se.melroro.items.MyListViewModel;

import support.SavedStateFactory;

/**
 * The launcher: a user who is not logged in goes to the welcome screen; otherwise the drawer
 * screen with the current shopping list. The toolbar shows the list's name and opens the lists to
 * switch to another; the floating button goes shopping with the list.
 */
public class MelroroActivity extends BaseActivity {

    private MyListViewModel viewModel;
    private ActivityResultLauncher<Intent> itemListLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AccountHelper.isLoggedIn(this, getServer())) {
            ActivityHelper.openWelcome(this);
            return;
        }

        itemListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                viewModel.reloadItemLists();
                viewModel.selectItemList(result.getData().getIntExtra("selected_itemlist", 0));
            }
        });

        setupNavigationDrawer(MelroroActivity.class);
        setupFab(R.drawable.ic_cart_white, ThrottledClickListener.fromRunnable(this::goShopping));
        setFabText(getString(R.string.select_store));

        // Activity scoped: the fragment gets the same model through the same factory.
        viewModel = ViewModelProviders.of(this, new SavedStateFactory(this, savedInstanceState)).get(MyListViewModel.class);
        viewModel.getSelectedListName().observe(this, this::setTitle);
        viewModel.getHasItems().observe(this, hasItems -> setFabEnabled(Boolean.TRUE.equals(hasItems)));

        getToolbar().setOnClickListener(ThrottledClickListener.fromRunnable(this::openItemLists));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, new MyListFragment(), "my_list")
                    .commitNow();
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Text shared to the app goes into the item field.
     */
    private void handleIntent(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            getListFragment().setPendingText(text);
        }
    }

    private MyListFragment getListFragment() {
        return (MyListFragment) getSupportFragmentManager().findFragmentByTag("my_list");
    }

    private void goShopping() {
        getListFragment().openSelectStore();
    }

    private void openItemLists() {
        itemListLauncher.launch(new Intent(this, ItemListActivity.class));
    }
}
