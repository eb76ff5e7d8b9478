/*
 * Turns a list of SelectableYield entries into display choices and works out which one is
 * selected. It also passes an index to both backend objects and then runs each Runnable in
 * observers.
 */
package app.recipeview;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import se.melroro.R;
import se.melroro.common.backend.SelectableYield;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Maybe;

/**
 * Builds a list of choices and deletes entries in the backend.
 */
public class ChoicePicker {
  /**
   * Pairs the text shown to the user (label, which toString returns) with the value kept when it
   * is chosen.
   */
  public static class Choice {
    public Choice(String label, String value) {
      this.label = label;
      this.value = value;
    }

    /**
     * Uses the label as the value too.
     */
    public Choice(String label) {
      this.label = label;
      this.value = label;
    }

    public String label;
    public String value;

    @Override
    public String toString() {
      return label;
    }
  }

  private final Synchronizer store;
  private ShoppingDatabase repo;
  private HashSet observers = new HashSet<>();

  public ChoicePicker(ShoppingDatabase repo, Synchronizer store) {
    this.repo = repo;
    this.store = store;
  }

  /**
   * Clears choices and refills it with one entry per info, then returns the index to select. An
   * info matches if its text equals selectedValue, or if its status is set while selectedValue is
   * null or empty. The loop never breaks, so the last match wins. With no match, a non-empty
   * selectedValue is appended as an extra choice and its index is returned; otherwise the result
   * is -1. Example: texts A and B, where only B has status set: an empty selectedValue gives 1,
   * and selectedValue C gives choices A, B, C and returns 2.
   */
  public static int pickIndex(Context context, List infos, String selectedValue, boolean indicateDefault, List choices) {
    choices.clear();

    // build list

    Maybe index = Maybe.empty();
    for (int i = 0; i != infos.size(); i++) {
      SelectableYield info = (SelectableYield) infos.get(i);

      if (info.text.equals(selectedValue) || (info.status && TextUtils.isEmpty(selectedValue))) {
        index = Maybe.of(i);
      }

      // With indicateDefault, a status entry's label gets the localized standard suffix, while its
      // value stays the plain text.
      if (indicateDefault && info.status) {
        choices.add(new Choice(info.text + " (" + context.getString(R.string.standard) + ")", info.text));
      } else {
        choices.add(new Choice(info.text));
      }
    }

    if (index.isPresent()) {
      // return existing index

      return (Integer) index.get();
    }

    if (!TextUtils.isEmpty(selectedValue)) {
      // add choice

      choices.add(new Choice(selectedValue));
      return choices.size() - 1;
    }

    return -1;
  }

  /**
   * Passes the same index to store.addPendingView and then to repo.markRecipeViewed, and after
   * that runs every observer.
   */
  public void deleteAt(int index) {
    store.addPendingView(index);
    repo.markRecipeViewed(index);

    Iterator iterator = observers.iterator();
    while (iterator.hasNext()) {
      ((Runnable) iterator.next()).run();
    }
  }
}
