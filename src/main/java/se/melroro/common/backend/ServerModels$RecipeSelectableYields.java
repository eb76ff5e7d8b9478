package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$RecipeSelectableYields {
	public String defaultYield;
	public List<String> list;

	/**
	 * list starts empty, and defaultYield stays null until it is set.
	 */
	public ServerModels$RecipeSelectableYields() {
		list = new ArrayList<>();
	}
}
