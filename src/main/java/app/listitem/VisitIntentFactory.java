/*
 * Activity result contract that launches VisitActivity with an ItemListRequest serialized to JSON
 * under the extra key ".input". The result is passed through parseOutput, and the contract hands
 * null back to its caller.
 */
package app.listitem;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.visit.VisitActivity;

public class VisitIntentFactory extends ActivityResultContract {

    @Override
    public Intent createIntent(Context context, Object input) {
        return buildIntent(context, (ItemListRequest) input);
    }

    @Override
    public Object parseResult(int resultCode, Intent intent) {
        parseOutput(resultCode, intent);
        return null;
    }

    public Intent buildIntent(Context context, ItemListRequest input) {
        Intent intent = new Intent(context, VisitActivity.class);
        intent.putExtra(".input", JsonSerializer.getInstance().getGson().toJson(input));
        return intent;
    }

    public VisitResult parseOutput(int resultCode, Intent intent) {
        return null;
    }

}
