/*
 * Hosts the favorite items screen. onCreate builds the layout and obtains the view model through a
 * factory that is given this activity and the saved state. It adds the list fragment only on a
 * fresh start.
 */
package se.melroro.favoriteitems;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import app.favorites.model.FavoriteItemsFragment;
import app.favorites.model.FavoriteItemsViewModel;
import app.favorites.model.FavoriteItemsViewModelFactory;

import app.ui.BaseActivity;

import se.melroro.R;
import se.melroro.common.misc.Logging;

public class FavoriteItemsActivity extends BaseActivity {
    private static final Logging.Logger log = new Logging.Logger("Melroro.FavoriteItemsActivity");

    private FavoriteItemsViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.debug("Creating");
        super.onCreate(savedInstanceState);

        setupLayout();

        this.viewModel = ViewModelProviders.of(this, new FavoriteItemsViewModelFactory(this, savedInstanceState)).get(FavoriteItemsViewModel.class);

        // A null bundle means first creation; after recreation the fragment manager restores the
        // existing fragment, so adding another here would stack a second copy.
        if (savedInstanceState == null) {
            FavoriteItemsFragment itemsFragment = new FavoriteItemsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, itemsFragment, "FavoriteItemsFragment").commit();
        }

        setTitle(R.string.favorite_items);
    }
}
