package se.melroro.common.backend;

/**
 * Holds one hash per data set, plus recipe box info, instead of the data itself.
 */
public class ServerModels$DataIndicators {
	public int activeRecipesHash;
	public int favoriteItemsHash;
	public int hash;
	public int itemsHash;
	public int itemListsHash;
	public int storesHash;
	public ServerModels$RecipeBoxInfo recipeBoxInfo;
}
