/*
 * Turns each emitted list of active recipes into a list of PlannedRecipe objects by joining every
 * entry with its recipe details from the ShoppingDatabase. Display fields come from the details,
 * while id, portions, notes, item list, date and ingredients come from the server record.
 */
package se.melroro.common.backend.activerecipes;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.List;

import se.melroro.common.backend.PlannedRecipe;
import se.melroro.common.backend.RecipeDetails;
import se.melroro.common.backend.ShoppingDatabase;

public abstract class ShoppingListMapper {
    public static Observable observeShoppingItems(Observable observable, ShoppingDatabase shoppingDatabase) {
        // The join runs again on every emission of the source observable.
        return observable.map(v -> toShoppingItems(shoppingDatabase, (List<ActiveRecipe>) v));
    }

    private static List toShoppingItems(ShoppingDatabase shoppingDatabase,
                                        List<ActiveRecipe> recipes) {
        List output = new ArrayList();
        for (ActiveRecipe activeRecipe : recipes) {
            RecipeDetails recipe = shoppingDatabase.getRecipeDetail(activeRecipe.activeRecipe.recipeId);
            // Entries whose recipe has no details in the database are skipped, so the output can
            // be shorter than the input.
            if (recipe != null) {
                PlannedRecipe newData = new PlannedRecipe();
                newData.id = activeRecipe.activeRecipe.id;
                newData.source = recipe.sourceText;
                newData.defaultPortions = recipe.portions;
                // Purchase state and occasion come from the local fields, so edits not yet pushed
                // to the server already show here.
                newData.isPurchased = activeRecipe.isPurchased;
                newData.itemListId = activeRecipe.activeRecipe.itemListId;
                newData.notes = activeRecipe.activeRecipe.notes;
                newData.occasion = activeRecipe.occasion;
                newData.occasionDate = activeRecipe.activeRecipe.occasionDate;
                newData.sourceUrl = recipe.sourceUrl;
                newData.cookingTime = recipe.cookTime;
                // The minimum comes from the lower span field and the maximum from
                // originalCookTime.
                newData.cookTimeMin = recipe.originalCookTimeSpanLower;
                newData.cookTimeMax = recipe.originalCookTime;
                newData.rating = recipe.rating;
                newData.portions = activeRecipe.activeRecipe.portions;
                newData.description = recipe.description;
                newData.imageUrl = recipe.originalImageUrl;
                newData.recipeId = recipe.id;
                newData.title = recipe.title;
                newData.parsedIngredients = activeRecipe.activeRecipe.parsedIngredients;

                output.add(newData);
            }
        }
        return output;
    }
}
