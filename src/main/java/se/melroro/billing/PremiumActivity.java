/*
 * Hosts PremiumFragment in main_layout and registers the screen with the drawer; the fragment is
 * added only on a fresh start, since after recreation the fragment manager restores it.
 */
package se.melroro.billing;

import android.os.Bundle;

import app.ui.BaseActivity;

import premium.billing.PremiumFragment;

import se.melroro.R;

/**
 * The drawer screen that offers premium.
 */
public class PremiumActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupNavigationDrawer(PremiumActivity.class);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, new PremiumFragment())
                    .commit();
        }
    }
}
