package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ManualSortedPlaceCategory {
	/**
	 * The category id is a String, while item ids are Integers.
	 */
	public String id;
	public String name;
	public List<Integer> itemIds;
}
