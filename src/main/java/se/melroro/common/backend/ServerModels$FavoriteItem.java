package se.melroro.common.backend;

public class ServerModels$FavoriteItem {
	public String text;
    /**
     * Matching item text kept beside the favorite's own text.
     */
    public String matchingItemText;
}
