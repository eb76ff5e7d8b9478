package se.melroro.common.backend;

public class ServerModels$RecipeIngredient {
	public String text;
	public boolean isProbablyNeeded;
}
