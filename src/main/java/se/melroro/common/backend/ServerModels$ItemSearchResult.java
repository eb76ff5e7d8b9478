package se.melroro.common.backend;

public class ServerModels$ItemSearchResult {
    /**
     * Same text and matchingItemText pair as ServerModels$FavoriteItem.
     */
    public String text;
    public String matchingItemText;
}
