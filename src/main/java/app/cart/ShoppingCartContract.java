/*
 * Starts the cart screen and reads back its outcome. The input is written as JSON under the
 * ".input" extra, the same key CartViewModelFactory reads. parseResult reports success only for
 * RESULT_OK and ignores the returned intent.
 */
package app.cart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.shopping.cart.ShoppingCartActivity;

public class ShoppingCartContract extends ActivityResultContract {
    @Override
    public Intent createIntent(Context context, Object input) {
        CartInput cartInput = (CartInput)input;
        return buildIntent(context, cartInput);
    }

    public Intent buildIntent(Context context, CartInput cartInput) {
        Intent intent = new Intent(context, ShoppingCartActivity.class);
        intent.putExtra(".input", JsonSerializer.getInstance().getGson().toJson(cartInput));
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        ActivityResult result = new ActivityResult();
        result.success = (resultCode == Activity.RESULT_OK);
        return result;
    }
}
