/*
 * Builds CheckoutViewModel through AbstractSavedStateViewModelFactory so that each model receives
 * a SavedStateHandle, which keeps the completion flag across process recreation. The constructor
 * stores the application and the launch intent that the model parses.
 */
package se.melroro.shopping.checkout;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import se.melroro.MelroroApp;

public class CheckoutViewModelFactory extends androidx.lifecycle.AbstractSavedStateViewModelFactory {
    MelroroApp app;
    Intent intent;

    public CheckoutViewModelFactory(FragmentActivity activity, Intent intent, Bundle args) {
        super(activity, args);
        this.app = (MelroroApp) activity.getApplication();
        this.intent = intent;
    }

    @Override
    protected <T extends androidx.lifecycle.ViewModel> T create(String key, Class<T> modelClass, androidx.lifecycle.SavedStateHandle handle) {
        // The stored intent must carry the .input extra, because the model's constructor parses it
        // straight away.
        return (T) new CheckoutViewModel(app, intent, handle);
    }
}
