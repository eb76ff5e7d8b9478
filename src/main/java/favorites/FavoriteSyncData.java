package favorites;

import java.util.List;

/**
 * What the favourites screen shows: the manual favourites in the user's order, then the automatic
 * ones the server derives from what is added often.
 */
public class FavoriteSyncData {
    public List<String> manualFavoriteTexts;
    public List<FavoriteState> automaticFavorites;

    public FavoriteSyncData(List<String> manualFavoriteTexts, List<FavoriteState> automaticFavorites) {
        this.manualFavoriteTexts = manualFavoriteTexts;
        this.automaticFavorites = automaticFavorites;
    }
}
