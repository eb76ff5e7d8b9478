/*
 * Supplies the view model with the application object and the launching intent. create ignores the
 * requested class and returns a new ProductAlternativesViewModel on every call.
 */
package alternatives;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import se.melroro.MelroroApp;

public class ProductAlternativesViewModelFactory implements ViewModelProvider.Factory {
    MelroroApp app;
    Intent intent;

    public ProductAlternativesViewModelFactory(FragmentActivity activity, Intent intent) {
        this.app = (MelroroApp) activity.getApplication();
        this.intent = intent;
    }

    @Override
    public ProductAlternativesViewModel create(Class modelClass) {
        return new ProductAlternativesViewModel(app, intent);
    }
}
