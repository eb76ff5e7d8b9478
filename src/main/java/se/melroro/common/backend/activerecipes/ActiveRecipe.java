/*
 * Wraps one server active-recipe record with local state: isPurchased and occasion start as copies
 * of the server values and may then diverge, while isCooked and isDeleted start false.
 */
package se.melroro.common.backend.activerecipes;

import androidx.annotation.Keep;

import se.melroro.common.backend.ServerModels;

@Keep
public class ActiveRecipe {
    public ServerModels.ActiveRecipe activeRecipe;

    public boolean isCooked;
    public boolean isDeleted;

    public boolean isPurchased;
    public String occasion;

    public ActiveRecipe(ServerModels.ActiveRecipe activeRecipe) {
        this.activeRecipe = activeRecipe;

        isPurchased = activeRecipe.isPurchased;
        occasion = activeRecipe.occasion;
    }
}
