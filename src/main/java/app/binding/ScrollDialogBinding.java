/*
 * Exposes the seven required children of a layout rooted in a ScrollView: a back button, a
 * continue button, two text views, a text input, an image and an action button. inflate creates
 * the tree and hands the root to bind. bind resolves each child by id in a fixed order and throws,
 * naming the id, at the first absent one. Otherwise it returns a holder whose fields are all
 * non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.mediation.R;
import com.google.android.material.button.MaterialButton;

public final class ScrollDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatImageButton backButton;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final EditText inputField;

  @NonNull
  public final TextView subtitleView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final MaterialButton actionButton;

  private ScrollDialogBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatImageButton backButton, @NonNull MaterialButton continueButton,
      @NonNull TextView titleView, @NonNull EditText inputField, @NonNull TextView subtitleView,
      @NonNull ImageView imageView, @NonNull MaterialButton actionButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.continueButton = continueButton;
    this.titleView = titleView;
    this.inputField = inputField;
    this.subtitleView = subtitleView;
    this.imageView = imageView;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached returns the ScrollView root itself, which bind needs, while a non-null
    // parent still supplies layout params. A true attachToParent with a null parent makes addView
    // throw.
    View root = inflater.inflate(2131558432, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // The two button ids come from the imported resource class; the same pair opens bind in
      // ScrollEditBinding and ScrollFormBinding.
      id = R.id.back_button;
      AppCompatImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.continue_button;
      MaterialButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = 2131362184;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = 2131362329;
      // The input field and image ids here are the same literals ScrollEditBinding uses for its
      // input and image.
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = 2131362330;
      TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = 2131362332;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = 2131362685;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // The root must be a ScrollView; the cast runs only once every child lookup has succeeded.
      return new ScrollDialogBinding((ScrollView) rootView, backButton, continueButton, titleView,
          inputField, subtitleView, imageView, actionButton);
    }
    // id holds whichever lookup broke out, so the message names exactly that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
