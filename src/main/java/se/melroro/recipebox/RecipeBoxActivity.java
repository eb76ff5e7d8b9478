/*
 * Shows the recipe box: onCreate sets up the drawer and title, gets the view model from a factory
 * given the launch intent and saved state, and on a fresh start adds the list fragment. New
 * intents reach the view model before the base class, and the other overrides only log.
 */
package se.melroro.recipebox;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import app.ui.BaseActivity;
import se.melroro.common.misc.Logging;

public class RecipeBoxActivity extends BaseActivity {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.RecipeBoxActivity");

    private RecipeBoxViewModel viewModel;

    public RecipeBoxActivity() {
        super(false, "ca-app-pub-0000000000000000/0000000000");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("Creating");
        super.onCreate(savedInstanceState);

        setupNavigationDrawer(RecipeBoxActivity.class);

        setTitle(R.string.recipe_box_title);

        var factory = new RecipeBoxViewModelFactory(this, getIntent(), savedInstanceState);
        // The provider keeps one view model per activity across configuration changes, so the
        // factory only builds it the first time.
        viewModel = ViewModelProviders.of(this, factory).get(RecipeBoxViewModel.class);

        // A restored activity gets its fragment back from the fragment manager, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            var fragment = new RecipeBoxFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        LOG.debug("Destroying");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LOG.debug("New intent");
        viewModel.onNewIntentHandled(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        LOG.debug("Pausing");
        super.onPause();
    }

    @Override
    protected void onResume() {
        LOG.debug("Resuming");
        super.onResume();
    }
}
