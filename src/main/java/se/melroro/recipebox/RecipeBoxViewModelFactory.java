/*
 * Builds RecipeBoxViewModel instances from the app, the launching intent and a SavedStateHandle.
 * The base class creates the handle, seeded from defaultArgs, and then calls create, which ignores
 * the key and the requested class.
 */
package se.melroro.recipebox;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;

import se.melroro.MelroroApp;

class RecipeBoxViewModelFactory extends AbstractSavedStateViewModelFactory {

    MelroroApp app;
    Intent intent;

    public RecipeBoxViewModelFactory(FragmentActivity activity, Intent intent, Bundle defaultArgs) {
        super(activity, defaultArgs);

        // Throws ClassCastException if the application is not a MelroroApp.
        app = (MelroroApp)activity.getApplication();
        this.intent = intent;
    }

    @Override
    public RecipeBoxViewModel create(String key, Class modelClass, SavedStateHandle handle) {
        return new RecipeBoxViewModel(app, intent, handle);
    }
}
