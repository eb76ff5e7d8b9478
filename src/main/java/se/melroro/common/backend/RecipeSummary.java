package se.melroro.common.backend;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A recipe of the recipe box as its list shows it, with the weight that ranks it.
 */
public class RecipeSummary {
    public int recipeId;
    public String title;
    public String ingredients;
    public DateTime createdAt;
    /**
     * Null when the recipe was never cooked.
     */
    public DateTime lastCookedAt;
    public int rating;
    public int cookCount;
    public int cookTime;
    public int originalCookTime;
    public int originalCookTimeSpanLower;
    public int cookTimeSorting;
    public String source;
    public String url;
    public List<String> tags;
    public String imageUrl;
    public float weight;
    /**
     * Set by the recipe box while it searches and shuffles; not stored.
     */
    public transient float score;
    public transient int randomOrder;
}
