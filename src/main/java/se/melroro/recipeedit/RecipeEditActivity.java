/*
 * Hosts the recipe editor. It builds the activity-scoped RecipeEditViewModel from the launching
 * intent, takes the app bar title from it, and adds RecipeEditFragment into content_frame on first
 * creation only.
 */
package se.melroro.recipeedit;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.recipeedit.RecipeEditFragment;
import app.recipeedit.RecipeEditViewModel;
import app.recipeedit.RecipeEditViewModelFactory;

import se.melroro.R;
import se.melroro.common.misc.Logging;

import app.ui.BaseActivity;

public class RecipeEditActivity extends BaseActivity {

    private static final Logging.Logger LOG = new Logging.Logger("Grocer.RecipeEditActivity");

    /**
     * Key for the recipe id extra. Prefixing the class name keeps it apart from other activities'
     * extras. The whole intent goes to the view model factory.
     */
    public static final String EXTRA_RECIPE_ID = RecipeEditActivity.class.getName() + ".extras.recipe_id";

    public RecipeEditActivity() {
        // Passes BaseActivity a flag and an id string; BaseActivity decides how they are used.
        super(true, "ca-app-pub-0000000000000000/0000000001");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.log("Creating");
        super.onCreate(savedInstanceState);
        setupLayout();

        // Provisional title, replaced a few lines below once the view model supplies its own title
        // resource.
        setTitle(R.string.appbar_edit_recipe);

        RecipeEditViewModelFactory factory = new RecipeEditViewModelFactory(this, getIntent());
        // The view model is scoped to the activity, so one instance survives rotation and the
        // factory runs only when none exists yet.
        RecipeEditViewModel viewModel = ViewModelProviders.of(this, factory).get(RecipeEditViewModel.class);
        setTitle(viewModel.getTitleResId());

        // After recreation the fragment manager restores the fragment itself, so adding another
        // here would stack a second editor.
        if (savedInstanceState == null) {
            Fragment fragment = new RecipeEditFragment();
            // In content_frame, where BaseActivity hands Back to the fragment first, so the
            // save/discard prompt is asked.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        LOG.log("Destroying");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LOG.log("Pausing");
        super.onPause();
    }

    @Override
    protected void onResume() {
        LOG.log("Resuming");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
