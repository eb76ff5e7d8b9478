/*
 * Gives typed access to the children of one inflated layout whose root is a LinearLayout. inflate
 * builds the view tree and passes its root to bind. bind looks up five required children by id in
 * a fixed order, then either returns a holder or throws an exception naming the first child it did
 * not find. The nested row is handed to ButtonTextRowBinding.bind, so callers get that binding
 * instead of the raw view. Only bind calls the private constructor, so every field is set once and
 * is never null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import se.melroro.items.CustomAutoCompleteView;

public final class AutoCompleteListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CustomAutoCompleteView autoCompleteView;

  @NonNull
  public final ButtonTextRowBinding includedLayout;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView emptyView;

  private AutoCompleteListBinding(@NonNull LinearLayout rootView,
      @NonNull CustomAutoCompleteView autoCompleteView,
      @NonNull ButtonTextRowBinding includedLayout, @NonNull MaterialCardView cardView,
      @NonNull RecyclerView recyclerView, @NonNull TextView emptyView) {
    this.rootView = rootView;
    this.autoCompleteView = autoCompleteView;
    this.includedLayout = includedLayout;
    this.cardView = cardView;
    this.recyclerView = recyclerView;
    this.emptyView = emptyView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoCompleteListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply layout params, and it
    // returns the new root itself, which is what bind must receive; attaching follows. When
    // attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(2131558605, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoCompleteListBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = 2131362124;
      CustomAutoCompleteView autoCompleteView = ViewBindings.findChildViewById(rootView, id);
      if (autoCompleteView == null) {
        break missingId;
      }

      id = 2131362158;
      View includedLayout = ViewBindings.findChildViewById(rootView, id);
      if (includedLayout == null) {
        break missingId;
      }
      // Any exception from ButtonTextRowBinding.bind propagates from here, before the card, list
      // and empty view are looked up.
      ButtonTextRowBinding binding_includedLayout = ButtonTextRowBinding.bind(includedLayout);

      id = 2131362316;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = android.R.id.list;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = 2131362578;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      // The root cast runs only after every child was found; a root that is not a LinearLayout
      // throws ClassCastException.
      return new AutoCompleteListBinding((LinearLayout) rootView, autoCompleteView,
          binding_includedLayout, cardView, recyclerView, emptyView);
    }
    // The int becomes its full resource name for the message. If the list is absent, for example,
    // id still holds android.R.id.list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
