/*
 * Maps each help topic to a layout id and opens it as a HelpFragment bottom sheet, with an
 * optional callback for when the sheet goes away. showHelpAndRun does the lookup and display, and
 * the other three methods reach it. The first-time variants read a stored new-account flag and a
 * per-topic version key first, and ask for the sheet only when both allow it. If no sheet is asked
 * for, they run the callback at once.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityHelper;

public abstract class HelpDialogs {
    public enum HelpTopic
    {
        Items,
        FavoriteItems,
        RecipeBox,
        RecipeView,
        ShoppingCart,
        ShoppingCheckout,
        Premium,
        RecipePlanning,
        SelectStore,
        DuplicateItems,
        Limits,
        Visit
    }

    public static void showHelp(FragmentActivity activity, HelpTopic topic)
    {
        showHelpAndRun(activity, topic, null);
    }

    public static void showHelpAndRun(FragmentActivity activity, HelpTopic topic, Runnable onClose)
    {
        // A missing or finishing activity, or a null topic, returns without showing anything and
        // without running onClose.
        if (activity == null || activity.isFinishing())
            return;

        if (topic == null)
            return;

        // Layout resource ids of the help sheets
        int layout = -1;
        // Each current constant has a case, so the -1 default survives only for a constant with no
        // case here.
        switch (topic)
        {
            case Items:
                layout = 2131558481;
                break;

            case FavoriteItems:
                layout = 2131558480;
                break;

            case RecipeBox:
                layout = 2131558484;
                break;

            case RecipeView:
                layout = 2131558486;
                break;

            case ShoppingCart:
                layout = 2131558488;
                break;

            case ShoppingCheckout:
                layout = 2131558489;
                break;

            case Premium:
                layout = 2131558483;
                break;

            case RecipePlanning:
                layout = 2131558485;
                break;

            case SelectStore:
                layout = 2131558487;
                break;

            case DuplicateItems:
                layout = 2131558479;
                break;

            case Limits:
                layout = 2131558482;
                break;

            case Visit:
                layout = 2131558490;
                break;
        }

        if (layout != -1)
            HelpFragment.showHelp(activity.getSupportFragmentManager(), layout, onClose);
    }

    public static void showFirstTimeHelp(FragmentActivity activity, HelpTopic topic)
    {
        showFirstTimeHelpAndRun(activity, topic, null);
    }

    public static void showFirstTimeHelpAndRun(FragmentActivity activity, HelpTopic topic, Runnable onClose)
    {
        String newAccountFlag = "created_new_account";
        SharedPreferences preferences = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        // A missing flag reads as false, and then nothing is shown.
        boolean createdNewAccount = preferences.getBoolean(newAccountFlag, false);
        boolean showedHelp = false;

        if (createdNewAccount) {
            String versionFlag = null;
            int version = 0;

            // Only these six topics have a version key; Items, ShoppingCart, ShoppingCheckout,
            // Premium, DuplicateItems and Limits keep a null key and are never shown by this path.
            switch (topic) {
                case RecipePlanning:
                    versionFlag = "help_recipeplanning_version";
                    break;

                case SelectStore:
                    versionFlag = "help_select_store_version";
                    break;

                case FavoriteItems:
                    versionFlag = "help_mylist_favorite_version";
                    break;

                case RecipeView:
                    versionFlag = "help_recipe_view_version";
                    version = 49;
                    break;

                case Visit:
                    versionFlag = "help_visit_version";
                    break;

                case RecipeBox:
                    versionFlag = "help_recipebox_version";
                    version = 49;
                    break;
            }

            // The result of checkVersionChanged is compared with a per-topic threshold: 0 for most
            // keyed topics and 49 for RecipeView and RecipeBox. A result of 49 therefore shows
            // RecipeBox but not SelectStore.
            if (versionFlag != null && ActivityHelper.checkVersionChanged(activity, versionFlag) <= version) {
                showHelpAndRun(activity, topic, onClose);
                showedHelp = true;
            }
        }

        // When a sheet was requested, HelpFragment runs the callback from onDestroy, so running it
        // here as well would call it twice.
        if (onClose != null && !showedHelp)
            onClose.run();
    }
}
