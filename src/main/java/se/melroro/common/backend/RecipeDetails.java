package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * One recipe of the recipe box as the local database holds it.
 */
public class RecipeDetails {
    public int id;
    public String title;
    public String advice;
    public String description;
    public String ingredients;
    public String ingredientsMarkup;
    public String instructions;
    public String instructionsMarkup;
    public String notes;
    public int rating;
    public int portions;
    public int portionsSpanLower;
    public String selectedPortions;
    public String portionType;
    public boolean isPublic;
    public boolean isOwn;
    public int cookTime;
    public int originalCookTime;
    public int originalCookTimeSpanLower;
    public String sourceText;
    public String sourceOriginalText;
    public String sourceUrl;
    public String originalImageUrl;
    public List<String> tags = new ArrayList<>();
    public List<SelectableYield> selectableYields = new ArrayList<>();
    /**
     * Null unless the recipe has images to choose from.
     */
    public List<String> possibleImageUrls;
}
