/*
 * Shows one recipe at a time in a fragment inside the main layout, chosen by an ACTION_VIEW intent
 * whose data URI is built by createViewIntent. The intent is read in onCreate on a fresh start
 * only, and again in onNewIntent; both go through showRecipeFromIntent. The stopped flag decides
 * how a switch is made: the current fragment is detached and the change is put on the back stack,
 * or every fragment is removed with no back-stack entry. The flag is true at construction and
 * after onStop, and false after onPause. Hardware volume keys are routed to the alarm stream.
 */
package se.melroro.recipeview;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.recipeview.RecipeViewFragment;
import app.recipeview.ChoicePicker;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Logging;

import app.ui.BaseActivity;

public class RecipeViewActivity extends BaseActivity {

    private static final Logging.Logger logger = new Logging.Logger("Melroro.RecipeViewActivity");

    /**
     * Read only by showRecipeFromIntent; written only in onPause and onStop.
     */
    private boolean stopped = true;

    private ChoicePicker recipeViews;

    public RecipeViewActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Example: for recipe 42 the URI is <package name>://recipeview/view/42, whose path "/view/42"
     * showRecipeFromIntent splits after dropping the leading slash.
     */
    public static Intent createViewIntent(Context context, int recipeId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getApplicationContext().getPackageName());
        builder.authority("recipeview");
        builder.path("view/" + Integer.toString(recipeId));
        return new Intent(Intent.ACTION_VIEW, builder.build());
    }

    private void showRecipeFromIntent(Intent intent) {
        // Intents of any other action, or without data or a path, are ignored.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getPath() != null) {
            String[] parts = intent.getData().getPath().substring(1).split("/");
            // A path with one segment, such as "/view", is skipped. A non-numeric second segment
            // makes parseInt throw NumberFormatException.
            if (parts.length > 1) {
                // The path has the form view/<recipeId>; the id also serves as the fragment tag.

                String fragmentTag = parts[1];
                int recipeId = Integer.parseInt(fragmentTag);

                RecipeViewFragment oldFragment = (RecipeViewFragment) getSupportFragmentManager().findFragmentById(R.id.main_layout);
                RecipeViewFragment newFragment = (RecipeViewFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);

                // No transaction is made when the shown fragment is already the one tagged with
                // this id and holds the same recipe, so reopening the current recipe does nothing.
                if (oldFragment == null || oldFragment != newFragment || oldFragment.getRecipeId() != recipeId) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    if (oldFragment != null) {
                        if (!stopped) {
                            logger.debug("Detaching %s", oldFragment.getTag());
                            // Detaching keeps the fragment and its tag in the manager, so
                            // findFragmentByTag can find it again later.
                            transaction.detach(oldFragment);
                        }
                        else {
                            logger.debug("Removing all");
                            // Removes every fragment held by the manager, not only the current one
                            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                if (fragment != null) {
                                    logger.debug("Removing %s", fragment.getTag());
                                    transaction.remove(fragment);
                                    getSupportFragmentManager().executePendingTransactions();
                                }
                                else {
                                    logger.error("Fragment manager contained a null fragment");
                                }
                            }
                        }
                    }

                    // A fragment kept by tag from an earlier detach is reattached rather than
                    // rebuilt, keeping its state.
                    if (newFragment != null) {
                        logger.debug("Attaching %s", newFragment.getTag());
                        transaction.attach(newFragment);
                    }
                    else {
                        logger.debug("Adding %s", fragmentTag);
                        newFragment = new RecipeViewFragment();
                        transaction.add(R.id.main_layout, newFragment, fragmentTag);
                        // The id is set after the add is queued, but commit only schedules the
                        // transaction, so the fragment has its recipe before it is created.
                        newFragment.setRecipeId(recipeId);
                    }

                    if (!stopped) {
                        logger.debug("Adding to back stack");
                        // With the entry on the back stack, Back reverses the transaction and
                        // reattaches the detached fragment.
                        transaction.addToBackStack("a");
                    }

                    transaction.commit();

                    logger.debug("Fragment count = %d", getSupportFragmentManager().getFragments() == null ? 0 : getSupportFragmentManager().getFragments().size());
                    logger.debug("Backstack count = %d", getSupportFragmentManager().getBackStackEntryCount());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Creating");

        super.onCreate(savedInstanceState);

        recipeViews = ((MelroroApp) getApplication()).getRecipeViews();

        setupNavigationDrawer(RecipeViewActivity.class);

        // Volume keys adjust the alarm stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

        // On recreation the fragment manager restores the fragments itself, so replaying the
        // intent would stack a second fragment.
        if (savedInstanceState == null) {
            showRecipeFromIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        logger.debug("Destroying");

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        logger.debug("New intent");

        showRecipeFromIntent(intent);
    }

    @Override
    protected void onPause() {
        logger.debug("Pausing");

        super.onPause();

        stopped = false;
    }

    @Override
    protected void onResume() {
        logger.debug("Resuming");

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        logger.debug("Starting");

        super.onStart();
    }

    @Override
    protected void onStop() {
        logger.debug("Stopping");

        super.onStop();

        stopped = true;
    }
}
