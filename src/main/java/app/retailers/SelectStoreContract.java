/*
 * Starts SelectStoreActivity with a SelectStoreArgs serialized to JSON under the ".input" extra;
 * parsing the returned intent gives null in every case.
 */
package app.retailers;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.stores.SelectStoreActivity;

public class SelectStoreContract extends ActivityResultContract {
    @Override
    public Intent createIntent(@NonNull Context context, Object input) {
        // The raw override casts its input, so anything but a SelectStoreArgs fails here with
        // ClassCastException.
        return createIntent(context, (SelectStoreArgs) input);
    }

    @Override
    public Object parseResult(int resultCode, @Nullable Intent intent) {
        return parseSelectStoreResult(resultCode, intent);
    }

    public Intent createIntent(Context context, SelectStoreArgs input) {
        Intent intent = new Intent(context, SelectStoreActivity.class);
        // Gson turns the three public fields into one JSON string, and ".input" is the only extra
        // set.
        intent.putExtra(".input", JsonSerializer.getInstance().getGson().toJson(input));
        return intent;
    }

    // This contract yields no result
    public SelectStoreResult parseSelectStoreResult(int resultCode, Intent intent) {
        return null;
    }
}
