package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ServerModels$Recipe {
	public int id;
	public DateTime createdAt;
	public DateTime updatedAt;
	public String title;
	public String description;
	public String instructions;
	public String ingredients;
	public String notes;
	public String advice;
	public int cookCount;
	public DateTime lastCookedAt;
	public String instructionsMarkup;
	public String ingredientsMarkup;
	public ServerModels$RecipeIngredients parsedIngredients;
	public List<String> possibleImageUrls;
	public List<ServerModels$ImageUrl> imageUrls;
	public ServerModels$RecipeSource source;
	public String portionType;
	/**
	 * An int here, while selectedPortions is kept as a String.
	 */
	public int portions;
	public String selectedPortions;
	public ServerModels$RecipeSelectableYields selectableYields;
	public int originalCookTime;
	public int originalCookTimeSpanLower;
	public int cookTime;
	public int portionsSpanLower;
	public boolean isOwn;
	public int rating;
	public boolean isPublic;
	public List<ServerModels$Tag> tags;

	/**
	 * Only imageUrls is created up front; tags, possibleImageUrls, parsedIngredients and the other
	 * references start null.
	 */
	public ServerModels$Recipe() {
		imageUrls = new ArrayList<>();
	}
}
