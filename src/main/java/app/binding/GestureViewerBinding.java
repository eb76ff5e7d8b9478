/*
 * Binds a layout with a FrameLayout root to typed fields for an overlay view, a close button, a
 * content ConstraintLayout, a gesture image view and a view stub. inflate creates the tree and
 * delegates to bind. bind resolves each child id in turn and builds the instance only if all are
 * present; otherwise it throws with the resource name of the first id it could not find. The
 * containerFrame field is not looked up: it is the root view itself, so it and getRoot() return
 * the same object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alexvasilkov.gestures.views.GestureImageView;

public final class GestureViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View overlay;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final FrameLayout containerFrame;

  @NonNull
  public final GestureImageView gestureImage;

  @NonNull
  public final ViewStub viewStub;

  private GestureViewerBinding(@NonNull FrameLayout rootView, @NonNull View overlay,
      @NonNull ImageButton closeButton, @NonNull ConstraintLayout contentLayout,
      @NonNull FrameLayout containerFrame, @NonNull GestureImageView gestureImage,
      @NonNull ViewStub viewStub) {
    this.rootView = rootView;
    this.overlay = overlay;
    this.closeButton = closeButton;
    this.contentLayout = contentLayout;
    this.containerFrame = containerFrame;
    this.gestureImage = gestureImage;
    this.viewStub = viewStub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GestureViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the parent's layout params apply to the
    // root; attaching is done separately, so bind receives the same root either way.
    View root = inflater.inflate(2131558615, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GestureViewerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = 2131362588;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = 2131362591;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = 2131362592;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // No lookup here because the root itself fills this field. The cast throws
      // ClassCastException if the inflated root is not a FrameLayout, before the gesture image and
      // stub ids are checked.
      FrameLayout containerFrame = (FrameLayout) rootView;

      id = 2131362595;
      GestureImageView gestureImage = ViewBindings.findChildViewById(rootView, id);
      if (gestureImage == null) {
        break missingId;
      }

      id = 2131362604;
      // ViewStub replaces itself in the tree when inflated, but this field keeps the stub
      // reference taken here.
      ViewStub viewStub = ViewBindings.findChildViewById(rootView, id);
      if (viewStub == null) {
        break missingId;
      }

      return new GestureViewerBinding((FrameLayout) rootView, overlay, closeButton, contentLayout,
          containerFrame, gestureImage, viewStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
