package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ActiveRecipes {
    public int hash;
    /**
     * Starts empty rather than null, so a new instance can be iterated at once.
     */
    public List<ServerModels$ActiveRecipe> list = new ArrayList<>();
}
