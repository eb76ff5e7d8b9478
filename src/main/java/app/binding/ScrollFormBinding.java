/*
 * Binds a layout rooted in a ScrollView that carries back and continue buttons, a text input, a
 * text view and an image, all five required. inflate creates the tree and passes the root to bind.
 * bind resolves the children by id one after another; the first one not found ends the search with
 * an exception naming it. Success yields a holder whose fields are never null.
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

public final class ScrollFormBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatImageButton backButton;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final EditText inputField;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ImageView imageView;

  /**
   * Reachable only from bind, which passes each reference after checking it is not null.
   */
  private ScrollFormBinding(@NonNull ScrollView rootView, @NonNull AppCompatImageButton backButton,
      @NonNull MaterialButton continueButton, @NonNull EditText inputField,
      @NonNull TextView titleView, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.continueButton = continueButton;
    this.inputField = inputField;
    this.titleView = titleView;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the ScrollView root for bind, and parent only supplies layout
    // params. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(2131558431, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollFormBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its id.
    int id;
    missingId: {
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

      id = 2131362326;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = 2131362327;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The image id is the same literal used for the image in ScrollEditBinding,
      // ScrollDialogBinding and ProgressCardBinding.
      id = 2131362332;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Because the root is cast last, a wrong root type is only detected after all children were
      // found.
      return new ScrollFormBinding((ScrollView) rootView, backButton, continueButton, inputField,
          titleView, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
