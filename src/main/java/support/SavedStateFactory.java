/*
 * Builds a MyListViewModel for any requested class, passing the saved-state handle, the
 * application, analytics, the default shared preferences and the app component. The result is cast
 * to the requested class, which fails at runtime for any other model class.
 */
package support;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import se.melroro.MelroroApp;
import se.melroro.common.misc.Analytics;
import se.melroro.items.MyListViewModel;

/**
 * Builds the main list's view model with its saved state, scoped to the activity.
 */
public class SavedStateFactory extends AbstractSavedStateViewModelFactory {
    private final FragmentActivity activity;

    public SavedStateFactory(FragmentActivity activity, Bundle defaultArgs) {
        // The activity's saved-state registry backs the handle passed to create.
        super(activity, defaultArgs);
        this.activity = activity;
    }

    @NonNull
    @Override
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass, @NonNull SavedStateHandle handle) {
        MelroroApp app = (MelroroApp) activity.getApplication();
        return modelClass.cast(new MyListViewModel(handle, app, Analytics.getInstance(),
                PreferenceManager.getDefaultSharedPreferences(app), app.getAppComponent()));
    }
}
