/*
 * Stores the active-recipe list as JSON in active_recipes.json under the given home path through
 * FileStorage. Gson type tokens describe both the whole stored file and a single ActiveRecipe
 * passed to convertData.
 */
package se.melroro.common.backend.activerecipes;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.StorageFileData;

public class ActiveRecipesStorage extends FileStorage {
    private Type recipeType = new TypeToken<ActiveRecipe>() {}.getType();

    public ActiveRecipesStorage(String homePath, Executor executor) {
        super(homePath + "/active_recipes.json", 1, new TypeToken<StorageFileData<List<ActiveRecipe>>>() {}.getType(), executor);
    }

    public ActiveRecipe convertRecipe(ActiveRecipe recipe) {
        return (ActiveRecipe) convertData(recipe, recipeType);
    }

    /**
     * Unwraps the list from the stored file data; read failures surface as IOException.
     */
    public List<ActiveRecipe> readRecipes() throws IOException {
        return (List<ActiveRecipe>) readData().data;
    }
}
