/*
 * Hosts the checkout flow. It creates the CheckoutViewModel from the launch intent and saved
 * state, adds CheckoutFragment on first creation, and reports the view model's result code when
 * the user leaves. While the view model says the web view is hidden, the toolbar shows a close
 * icon, and the original navigation icon returns when the web view is shown. Back presses go to
 * the fragment first, while the toolbar home button skips that and finishes directly with both the
 * result code and the result intent.
 */
package se.melroro.shopping.checkout;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.lifecycle.ViewModelProviders;

import se.melroro.R;
import se.melroro.common.misc.Logging.Logger;

import app.ui.BackPressHandler;
import app.ui.BaseActivity;

public class CheckoutActivity extends BaseActivity {
    private static final Logger LOG = new Logger("Melroro.CheckoutActivity");

    private CheckoutViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.info("Creating");
        super.onCreate(savedInstanceState);

        setupLayout();

        viewModel = ViewModelProviders.of(this, new CheckoutViewModelFactory(this, getIntent(), savedInstanceState)).get(CheckoutViewModel.class);

        if (savedInstanceState == null) {
            // Add the main fragment
            var fragment = new CheckoutFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contentLayout, fragment, "CheckoutFragment")
                    .commit();
        }

        setTitle(viewModel.getListName());

        // Captured before any observer runs, so the default icon can be put back after the close
        // icon has replaced it.
        var originalNavigationIcon = getToolbar().getNavigationIcon();
        viewModel.getWebViewVisible().observe(this, show -> updateNavigationIcon(originalNavigationIcon, show));
    }

    private void updateNavigationIcon(Drawable originalIcon, Boolean showIcon) {
        if (showIcon) {
            getToolbar().setNavigationIcon(originalIcon);
        } else {
            getToolbar().setNavigationIcon(R.drawable.ic_close_white);
        }
    }

    @Override
    public void onBackPressed() {
        // Back press is delegated to the fragment
        var fragment = getSupportFragmentManager().findFragmentById(R.id.contentLayout);
        if (fragment instanceof BackPressHandler) {
            var handler = (BackPressHandler) fragment;
            if (handler.onBackPressed()) {
                return;
            }
        }

        // Reached only when the fragment did not consume the press, and this path sets the result
        // code without a data intent.
        setResult(viewModel.getResultCode());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar back button finishes with the checkout result
        if (item.getItemId() == android.R.id.home) {
            setResult(viewModel.getResultCode(), viewModel.getResultIntent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
