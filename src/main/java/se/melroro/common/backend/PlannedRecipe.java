package se.melroro.common.backend;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A planned recipe joined with the recipe box's details of it, as the planning screens show it.
 */
public class PlannedRecipe {
    public int id;
    public int recipeId;
    public int itemListId;
    public int rating;
    /**
     * The recipe's own portions; portions is what this plan uses.
     */
    public int defaultPortions;
    public String portions;
    public String title;
    public String description;
    public String source;
    public String sourceUrl;
    public String imageUrl;
    public String notes;
    public String occasion;
    public DateTime occasionDate;
    public int cookingTime;
    /**
     * The recipe's original cook time range, for when cookingTime is 0.
     */
    public int cookTimeMin;
    public int cookTimeMax;
    public boolean isPurchased;
    public List<ServerModels.ActiveRecipeIngredient> parsedIngredients;
}
