/*
 * Hosts the shopping cart screen and turns the floating action button into its checkout control. A
 * ShoppingCartViewModel built from the launch intent supplies the title. Through LiveData it also
 * sets the button's extended state, enabled state and text. Tapping the button logs the click and
 * launches the checkout contract with arguments from the view model, and the returned
 * CheckoutOutput is only logged.
 */
package se.melroro.shopping.cart;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProviders;

import app.cart.CartViewModelFactory;
import app.cart.ShoppingCartFragment;
import app.cart.ShoppingCartViewModel;

import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging.Logger;
import se.melroro.shopping.checkout.CheckoutContract;
import se.melroro.shopping.checkout.CheckoutOutput;

import app.ui.BaseActivity;
import app.ui.ThrottledClickListener;

public class ShoppingCartActivity extends BaseActivity {
    private static final Logger LOG = new Logger("Melroro.ShoppingCartActivity");

    public ShoppingCartActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000000");
    }

    private ShoppingCartViewModel viewModel;

    private ActivityResultLauncher cartLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.info("Creating");
        super.onCreate(savedInstanceState);

        setupLayout();
        setupFab(R.drawable.ic_cart_white, ThrottledClickListener.fromRunnable(this::onCartClicked));

        viewModel = ViewModelProviders.of(this, new CartViewModelFactory(this, getIntent())).get(ShoppingCartViewModel.class);

        // Added only on a fresh start, since on recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            // Add the main fragment
            var fragment = new ShoppingCartFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contentLayout, fragment, "ShoppingFragment")
                    .commit();
        }

        setTitle(viewModel.getDisplayName());

        // These observers are tied to this activity's lifecycle, so the button stops updating once
        // the activity is destroyed.
        viewModel.getCheckoutEnabled().observe(this, this::setFabExtended);
        viewModel.getHasItems().observe(this, this::setFabEnabled);
        viewModel.getTotalText().observe(this, s -> relayString(this, s));

        // Registered inside onCreate because result launchers must be registered before the
        // activity is started, and onCartClicked relies on this field already being set.
        cartLauncher = registerForActivityResult(new CheckoutContract(), this::onCartResult);
    }

    private static void relayString(ShoppingCartActivity activity, String s) {
        activity.setFabText(s);
    }

    private void onCartClicked() {
        LOG.info("Cart clicked");
        Analytics.getInstance().clicked("cart");

        cartLauncher.launch(viewModel.buildCheckoutArgs());
    }

    private void onCartResult(CheckoutOutput result) {
        LOG.info("onCartResult");
    }
}
