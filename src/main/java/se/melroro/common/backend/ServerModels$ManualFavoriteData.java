package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ManualFavoriteData {
    public List<String> manualFavoriteTexts;
    public List<ServerModels$AutomaticFavorite> automaticFavorites;
    /**
     * Applies to all automatic favorites, alongside the isHidden flag on each entry.
     */
    public boolean hideAllAutomaticFavorites;
}
