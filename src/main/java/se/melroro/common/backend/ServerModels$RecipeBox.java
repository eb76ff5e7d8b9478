package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$RecipeBox {
    public ServerModels$RecipeBoxInfo info;
    public List<ServerModels$RecipeInfo> recipes;

    /**
     * Both info and recipes start non-null, so callers can read them at once.
     */
    public ServerModels$RecipeBox() {
        info = new ServerModels$RecipeBoxInfo();
        recipes = new ArrayList<>();
    }
}
