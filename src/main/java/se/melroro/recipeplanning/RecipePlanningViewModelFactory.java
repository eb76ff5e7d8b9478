/*
 * Builds RecipePlanningViewModel from the application and intent captured at construction. create
 * ignores the requested class and always returns this type, so the factory fits only that lookup.
 */
package se.melroro.recipeplanning;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import planning.RecipePlanningViewModel;

import se.melroro.MelroroApp;

class RecipePlanningViewModelFactory implements ViewModelProvider.Factory {

    MelroroApp app;
    Intent intent;

    public RecipePlanningViewModelFactory(FragmentActivity activity, Intent intent) {
        app = (MelroroApp) activity.getApplication();
        this.intent = intent;
    }

    @Override
    public RecipePlanningViewModel create(Class modelClass) {
        return new RecipePlanningViewModel(app, intent);
    }

}
