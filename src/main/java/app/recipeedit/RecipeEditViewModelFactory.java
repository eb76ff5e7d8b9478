/*
 * Builds RecipeEditViewModel instances from the hosting activity's application and launch intent,
 * with the shared analytics instance and RxJava's computation scheduler for background saves.
 */
package app.recipeedit;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import se.melroro.MelroroApp;
import se.melroro.common.misc.Analytics;

public class RecipeEditViewModelFactory implements ViewModelProvider.Factory {

  private final MelroroApp application;
  private final Intent intent;

  public RecipeEditViewModelFactory(FragmentActivity activity, Intent intent) {
    // Throws ClassCastException if the application is not a MelroroApp.
    this.application = (MelroroApp) activity.getApplication();
    this.intent = intent;
  }

  @Override
  public RecipeEditViewModel create(Class modelClass) {
    // modelClass is ignored; every request gets a new RecipeEditViewModel.
    return new RecipeEditViewModel(application, intent, Analytics.getInstance(),
        io.reactivex.rxjava3.schedulers.Schedulers.computation());
  }
}
