/*
 * Hosts the product alternatives screen. It builds the layout and obtains a
 * ProductAlternativesViewModel from a factory given this activity and its launch intent. On first
 * creation it adds AlternativesFragment into the content container, and it always titles the
 * screen from the view model.
 */
package se.melroro.shopping.alternatives;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import alternatives.AlternativesFragment;
import alternatives.ProductAlternativesViewModel;
import alternatives.ProductAlternativesViewModelFactory;

import se.melroro.R;
import se.melroro.common.misc.Logging.Logger;

import app.ui.BaseActivity;

public class ProductAlternativesActivity extends BaseActivity {
    private static final Logger LOG = new Logger("Melroro.ProductAlternativesActivity");

    public ProductAlternativesActivity() {
        super(true, "a-app-pub-0000000000000000/0000000000");
    }

    private ProductAlternativesViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.info("Creating");
        super.onCreate(savedInstanceState);

        setupLayout();

        viewModel = ViewModelProviders.of(this, new ProductAlternativesViewModelFactory(this, getIntent())).get(ProductAlternativesViewModel.class);

        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            // Add the main fragment
            var fragment = new AlternativesFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.contentLayout, fragment, "ProductAlternativesFragment")
                    .commit();
        }

        setTitle(viewModel.getTitle());
    }
}
