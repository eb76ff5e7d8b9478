/*
 * Turns an EditItemRequest into an intent for EditItemActivity and turns the activity's reply back
 * into an EditItemResult, both as JSON through the shared Gson instance.
 */
package app.itemedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.edititem.EditItemActivity;

/**
 * Opens EditItemActivity for one item. The result is null unless the editor saved or deleted.
 */
public class EditItemContract extends ActivityResultContract<EditItemRequest, EditItemResult> {

    @Override
    public Intent createIntent(Context context, EditItemRequest request) {
        Intent intent = new Intent(context, EditItemActivity.class);
        // The whole request is written as one JSON string extra under ARGS_EXTRA.
        intent.putExtra(EditItemRequest.ARGS_EXTRA, JsonSerializer.getInstance().getGson().toJson(request));
        return intent;
    }

    @Override
    public EditItemResult parseResult(int resultCode, Intent intent) {
        // A result other than RESULT_OK, or a missing intent, gives null; Gson's fromJson also
        // returns null when the extra is absent.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return JsonSerializer.getInstance().getGson().fromJson(intent.getStringExtra(EditItemResult.RESULT_EXTRA), EditItemResult.class);
        } else {
            return null;
        }
    }
}
