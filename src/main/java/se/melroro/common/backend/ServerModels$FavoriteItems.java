package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$FavoriteItems {
    public int hash;
    /**
     * Starts empty rather than null.
     */
    public List<ServerModels$FavoriteItem> list = new ArrayList<>();
}
