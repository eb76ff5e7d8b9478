/*
 * Holds typed references to the nine children of a row layout whose root is a ConstraintLayout:
 * two barriers, four image views, an image button, a title text and a divider view. inflate
 * produces the tree and passes its root to bind. bind resolves the ids in ascending numeric order
 * and returns a new instance only when all nine exist. A missing child makes bind throw a
 * NullPointerException naming the first absent id, so callers never receive a partly filled
 * binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemBarrierListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton actionButton;

  /**
   * Barrier is a ConstraintLayout helper that positions siblings. bind only checks that one exists
   * under this id and has this type.
   */
  @NonNull
  public final Barrier endBarrier;

  @NonNull
  public final View dividerView;

  @NonNull
  public final ImageView imageOne;

  @NonNull
  public final ImageView imageTwo;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Barrier startBarrier;

  private ItemBarrierListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton actionButton, @NonNull Barrier endBarrier, @NonNull View dividerView,
      @NonNull ImageView imageOne, @NonNull ImageView imageTwo, @NonNull ImageView leftIcon,
      @NonNull ImageView rightIcon, @NonNull TextView titleText, @NonNull Barrier startBarrier) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.endBarrier = endBarrier;
    this.dividerView = dividerView;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
    this.titleText = titleText;
    this.startBarrier = startBarrier;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBarrierListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, since it is passed to addView. With
    // false it only supplies layout params to the inflater.
    View root = inflater.inflate(2131558656, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBarrierListBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookup order and constructor parameter order differ here. Adding a view therefore means
    // updating both the lookup block and the constructor call so each argument still lands in its
    // own field.
    missingId: {
      id = 2131361978;
      Barrier startBarrier = ViewBindings.findChildViewById(rootView, id);
      if (startBarrier == null) {
        break missingId;
      }

      id = 2131361979;
      Barrier endBarrier = ViewBindings.findChildViewById(rootView, id);
      if (endBarrier == null) {
        break missingId;
      }

      id = 2131361984;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      id = 2131362115;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = 2131362279;
      ImageButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = 2131362332;
      ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
      if (imageOne == null) {
        break missingId;
      }

      id = 2131362334;
      ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageTwo == null) {
        break missingId;
      }

      id = 2131362426;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362642;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed. The cast requires the root to be a
      // ConstraintLayout.
      return new ItemBarrierListBinding((ConstraintLayout) rootView, actionButton, endBarrier,
          dividerView, imageOne, imageTwo, leftIcon, rightIcon, titleText, startBarrier);
    }
    // getResourceName turns the failing numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
