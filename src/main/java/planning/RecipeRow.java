package planning;

import se.melroro.common.misc.Releaser;

/**
 * One planned recipe in the planning list. The visibilities are View constants; the menu labels
 * are offered in order and the chosen index goes to onMenuItemSelected.
 */
public class RecipeRow {
    public int activeRecipeId;
    public String title;
    public String imageUrl;
    public String ingredientText;
    public int ingredientVisibility;
    public boolean highlighted;
    public String cookTimeText;
    public int cookTimeVisibility;
    public String plannedForText;
    public int plannedForVisibility;
    public String note;
    public int noteVisibility;
    public Runnable onClick;
    public CharSequence[] menuLabels;
    public Releaser onMenuItemSelected;
}
