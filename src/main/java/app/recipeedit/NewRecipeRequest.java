package app.recipeedit;

/**
 * Input of RecipeEditContract for a new recipe. It carries nothing; the contract writes it into
 * the intent as JSON.
 */
public class NewRecipeRequest {
}
