/*
 * Top-level planning screen with the navigation drawer. It creates the RecipePlanningViewModel
 * that RecipePlanningFragment also uses, adds that fragment once into main_content, and forwards
 * later intents to the view model.
 */
package se.melroro.recipeplanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import planning.RecipePlanningViewModel;

import se.melroro.R;
import se.melroro.common.misc.Logging;

import app.ui.BaseActivity;

public class RecipePlanningActivity extends BaseActivity {

    private static final Logging.Logger LOG = new Logging.Logger("Grocer.RecipePlanningActivity");

    /**
     * Kept in a field so that onNewIntent can reach the view model created in onCreate.
     */
    private RecipePlanningViewModel viewModel;

    public RecipePlanningActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000003");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.log("Creating");
        super.onCreate(savedInstanceState);
        setupNavigationDrawer(RecipePlanningActivity.class);
        setTitle(R.string.appbar_planning);

        RecipePlanningViewModelFactory factory = new RecipePlanningViewModelFactory(this, getIntent());
        // Created here before the fragment asks for it. The fragment's own lookup through
        // getActivity() returns this same instance, so the activity and the fragment share one
        // state.
        viewModel = ViewModelProviders.of(this, factory).get(RecipePlanningViewModel.class);

        if (savedInstanceState == null) {
            Fragment fragment = new RecipePlanningFragment();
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
    protected void onNewIntent(Intent intent) {
        LOG.log("New intent");
        super.onNewIntent(intent);
        // When the activity is reused, the existing view model is not rebuilt and its factory does
        // not run again. This call is therefore the only way the new intent reaches it.
        viewModel.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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
