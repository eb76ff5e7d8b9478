package app.recipeview;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import se.melroro.R;
import se.melroro.common.backend.StatusResult;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Maybe;

/**
 * Builds a list of choices and deletes entries in the backend.
 */
public class ChoicePicker {
  public static class Choice {
    public Choice(String label, String value) {
      this.label = label;
      this.value = value;
    }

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
   * Refills choices with one entry per info, in order, and returns the index to select. The last
   * info whose message equals selectedValue wins; with an empty selectedValue, the last successful
   * info does. Otherwise a non-empty selectedValue is appended as an extra choice; else -1.
   */
  public static int pickIndex(Context context, ArrayList infos, String selectedValue, boolean indicateDefault, List choices) {
    choices.clear();

    // build list

    Maybe index = Maybe.empty();
    for (int i = 0; i != infos.size(); i++) {
      StatusResult info = (StatusResult) infos.get(i);

      if (info.message.equals(selectedValue) || (info.success && TextUtils.isEmpty(selectedValue))) {
        index = Maybe.of(i);
      }

      if (indicateDefault && info.success) {
        // Only the label carries the marker. The value stays the plain message, so later matching
        // against it still works.
        choices.add(new Choice(info.message + " (" + context.getString(R.string.standard) + ")", info.message));
      } else {
        choices.add(new Choice(info.message));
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

  public void deleteAt(int index) {
    store.deleteAt(index);
    repo.deleteAt(index);

    Iterator iterator = observers.iterator();
    if (iterator.hasNext()) {
      android.support.v4.media.session.b_2.a(iterator.next());
      throw null;
    }
  }
}
