package se.melroro.common.backend;

import org.joda.time.DateTime;

public class ServerModels$RecipeInfo {
	/**
	 * Id and last update time only, without the recipe content.
	 */
	public int id;
	public DateTime updatedAt;
}
