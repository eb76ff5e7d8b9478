package se.melroro.common.backend;

public class ServerModels$AutomaticFavorite {
    public String text;
    /**
     * Hide flag for one entry; ServerModels$ManualFavoriteData also has a flag that hides all of
     * them.
     */
    public boolean isHidden;
}
