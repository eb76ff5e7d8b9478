/*
 * Builds view models: create ignores the requested class and always returns a new
 * SelectStoreViewModel made from the activity's application, a fresh ServerConnection and the
 * stored intent.
 */
package app.retailers;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import se.melroro.common.misc.ServerConnection;

public class ViewModelFactory implements ViewModelProvider.Factory {

    Application application;
    Intent intent;

    public ViewModelFactory(FragmentActivity activity, Intent intent) {
        application = activity.getApplication();
        this.intent = intent;
    }

    @Override
    public SelectStoreViewModel create(Class modelClass) {
        return new SelectStoreViewModel(application, new ServerConnection(application.getApplicationContext()), this.intent);
    }

}
