package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$RecipeIngredients {
	public List<ServerModels$RecipeIngredient> list;

	/**
	 * list starts empty rather than null.
	 */
	public ServerModels$RecipeIngredients() {
		list = new ArrayList<>();
	}
}
