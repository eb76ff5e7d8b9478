package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * What planning a recipe needs of it: its portions, its ingredients and the item lists to put
 * them on.
 */
public class RecipeEditData {
    public int id;
    public String title;
    public int portions;
    public int portionsSpanLower;
    public String selectedPortions;
    public String portionType;
    public List<ServerModels.RecipeIngredient> ingredients = new ArrayList<>();
    public List<SelectableYield> selectableYields = new ArrayList<>();
    public List itemLists = new ArrayList<>();
}
