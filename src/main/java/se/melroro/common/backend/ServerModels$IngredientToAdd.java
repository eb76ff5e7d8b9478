package se.melroro.common.backend;

public class ServerModels$IngredientToAdd {
    public String text;
    /**
     * Selection flag for each ingredient text; ServerModels$ActiveRecipeIngredient names this
     * field selected instead.
     */
    public boolean isSelected;
}
