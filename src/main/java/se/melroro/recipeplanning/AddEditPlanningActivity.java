/*
 * Opens the add-or-edit planning screen. It reads a recipe id, an active recipe id and a title
 * from the intent, picks the app bar title, and hands the three values to AddEditPlanningFragment,
 * which is added into main_content once.
 */
package se.melroro.recipeplanning;

import android.os.Bundle;

import planning.AddEditPlanningFragment;

import se.melroro.R;
import se.melroro.common.misc.Logging;

import app.ui.BaseActivity;

public class AddEditPlanningActivity extends BaseActivity {

    private static final Logging.Logger LOG = new Logging.Logger("Grocer.AddEditPlanningActivity");

    /**
     * Extra keys built from the class name. An absent int extra reads as 0 and an absent title as
     * null, so a caller may set any subset of the three.
     */
    public static final String EXTRA_RECIPE_ID = AddEditPlanningActivity.class.getName() + ".extras.recipe_id";
    public static final String EXTRA_ACTIVE_RECIPE_ID = AddEditPlanningActivity.class.getName() + ".extras.active_recipe_id";
    public static final String EXTRA_TITLE = AddEditPlanningActivity.class.getName() + ".extras.title";

    public AddEditPlanningActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000002");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.log("Creating");
        super.onCreate(savedInstanceState);
        setupLayout();

        int recipeId = getIntent().getIntExtra(EXTRA_RECIPE_ID, 0);
        int activeRecipeId = getIntent().getIntExtra(EXTRA_ACTIVE_RECIPE_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        // A nonzero active recipe id means an existing planning entry is being edited. Launches
        // from the planning search set only a title or only a recipe id. Both leave this at 0 and
        // get the add title.
        if (activeRecipeId != 0) {
            setTitle(R.string.appbar_edit_planning);
        } else {
            setTitle(R.string.appbar_add_to_planning);
        }

        // Only on first creation, because on recreation the fragment manager restores the fragment
        // that was already added.
        if (savedInstanceState == null) {
            AddEditPlanningFragment fragment = AddEditPlanningFragment.newInstance(recipeId, activeRecipeId, title);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, fragment)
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
