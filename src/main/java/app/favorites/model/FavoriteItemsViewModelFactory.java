/*
 * Builds FavoriteItemsViewModel instances for an activity's ViewModelProvider, using the
 * MelroroApp taken from the owner activity at construction.
 */
package app.favorites.model;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;

import se.melroro.MelroroApp;
import se.melroro.common.misc.Analytics;

public class FavoriteItemsViewModelFactory extends AbstractSavedStateViewModelFactory {

    MelroroApp app;

    public FavoriteItemsViewModelFactory(FragmentActivity owner, Bundle defaultArgs) {
        super(owner, defaultArgs);
        // The owner's Application must be a MelroroApp, or the cast throws ClassCastException.
        app = (MelroroApp) owner.getApplication();
    }

    /**
     * Ignores the key, the class and the SavedStateHandle: every request gets a new
     * FavoriteItemsViewModel with the shared Analytics instance.
     */
    @Override
    protected FavoriteItemsViewModel create(String key, Class modelClass, SavedStateHandle handle) {
        return new FavoriteItemsViewModel(this.app, Analytics.getInstance());
    }
}
