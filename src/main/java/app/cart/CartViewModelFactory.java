/*
 * Builds the cart view model from the launching intent. The ".input" extra written by
 * ShoppingCartContract is parsed from JSON into a CartInput and passed along with the application
 * object.
 */
package app.cart;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import se.melroro.MelroroApp;
import se.melroro.common.misc.JsonSerializer;

public class CartViewModelFactory implements ViewModelProvider.Factory {
    MelroroApp app;
    Intent intent;

    public CartViewModelFactory(FragmentActivity activity, Intent intent) {
        this.app = (MelroroApp) activity.getApplication();
        this.intent = intent;
    }

    /**
     * Ignores modelClass and always returns a ShoppingCartViewModel.
     */
    @Override
    public ShoppingCartViewModel create(Class modelClass) {
        String value = intent.getStringExtra(".input");
        CartInput input = JsonSerializer.getInstance().getGson().fromJson(value, CartInput.class);
        return new ShoppingCartViewModel(app, input);
    }
}
