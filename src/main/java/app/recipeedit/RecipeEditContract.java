/*
 * Launches the recipe edit activity with the request serialized to JSON under the ".input" extra.
 * Its reply is turned back into a RecipeEditResult by parsing the ".output" extra. Any result code
 * other than RESULT_OK, or a missing reply intent, yields null, which callers have to handle.
 */
package app.recipeedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.recipeedit.RecipeEditActivity;

public class RecipeEditContract extends ActivityResultContract<NewRecipeRequest, RecipeEditResult> {

    @Override
    public Intent createIntent(Context context, NewRecipeRequest request) {
        Intent intent = new Intent(context, RecipeEditActivity.class);
        String json = JsonSerializer.getInstance().getGson().toJson(request);
        intent.putExtra(".input", json);
        return intent;
    }

    @Override
    public RecipeEditResult parseResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String json = intent.getStringExtra(".output");
            return JsonSerializer.getInstance().getGson().fromJson(json, RecipeEditResult.class);
        } else {
            return null;
        }
    }
}
