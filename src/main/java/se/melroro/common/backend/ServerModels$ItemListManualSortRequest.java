package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ItemListManualSortRequest {
	/**
	 * Item ids are nested under their place categories.
	 */
	public List<ServerModels$ManualSortedPlaceCategory> placeCategories;
}
