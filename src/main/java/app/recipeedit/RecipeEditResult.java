/*
 * Holds the value sent back from the edit screen as JSON.
 */
package app.recipeedit;

public class RecipeEditResult {

    public int recipeId;
}
