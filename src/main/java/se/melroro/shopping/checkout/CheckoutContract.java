/*
 * Lets callers open the checkout screen through the Activity Result API. The input is serialised
 * with Gson under the .input extra, which CheckoutViewModel parses. The result is read back from a
 * .output extra only on RESULT_OK with a non-null intent; any other outcome yields an empty
 * CheckoutOutput.
 */
package se.melroro.shopping.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import se.melroro.common.misc.JsonSerializer;

public class CheckoutContract extends ActivityResultContract {
    @Override
    public Intent createIntent(Context context, Object input) {
        // The cast means any input that is not a CheckoutInput fails with ClassCastException.
        return buildIntent(context, (CheckoutInput) input);
    }

    public Intent buildIntent(Context context, CheckoutInput input) {
        Intent intent = new Intent(context, CheckoutActivity.class);
        intent.putExtra(".input", JsonSerializer.getInstance().getGson().toJson(input));
        return intent;
    }

    @Override
    public CheckoutOutput parseResult(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return JsonSerializer.getInstance().getGson().fromJson(intent.getStringExtra(".output"), CheckoutOutput.class);
        } else {
            return new CheckoutOutput();
        }
    }
}
