package se.melroro.shopping.checkout;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.s_2;

import se.melroro.MelroroApp;

/**
 * Keeps the application and launching intent so every view model it creates reads the same
 * ".input" extra.
 */
public class CheckoutViewModelFactory extends androidx.lifecycle.a_2 {
    MelroroApp app;
    Intent intent;

    public CheckoutViewModelFactory(s_2 activity, Intent intent, Bundle args) {
        super(activity, args);
        this.app = (MelroroApp) activity.getApplication();
        this.intent = intent;
    }

    @Override
    public CheckoutViewModel e(String key, Class modelClass, androidx.lifecycle.a0_2 handle) {
        return new CheckoutViewModel(app, intent, handle);
    }
}
