package se.melroro.common.backend;

import java.util.List;

import org.joda.time.DateTime;

public class ServerModels$ActiveRecipe {
    public int id;
    public int recipeId;
    public DateTime occasionDate;
    /**
     * Kept as a String, unlike the int portions field in ServerModels$Recipe.
     */
    public String portions;
    public String occasion;
    public String notes;
    public String ingredients;
    public String ingredientsMarkup;
    /**
     * Ingredient entries held alongside the raw ingredients text and its markup.
     */
    public List<ServerModels$ActiveRecipeIngredient> parsedIngredients;
    public int itemListId;
    public boolean isPurchased;
}
