/*
 * Gives typed access to five required children of a layout rooted in a ScrollView: back and
 * continue buttons, a text input, an image and a text view. inflate builds the tree and passes its
 * root to bind. bind finds each child by id in a fixed order and throws with the resource name of
 * the first one absent, or else returns a holder with every field non-null.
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

public final class ScrollEditBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatImageButton backButton;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final EditText inputField;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView titleView;

  private ScrollEditBinding(@NonNull ScrollView rootView, @NonNull AppCompatImageButton backButton,
      @NonNull MaterialButton continueButton, @NonNull EditText inputField,
      @NonNull ImageView imageView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.continueButton = continueButton;
    this.inputField = inputField;
    this.imageView = imageView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, because addView is called on it after detached
    // inflation returns the root.
    View root = inflater.inflate(2131558433, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // The lookup order matters for reporting: when several views are absent, the earliest one in
      // this sequence is named.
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

      id = 2131362329;
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = 2131362332;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = 2131362629;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // A root of any type other than ScrollView fails this cast with ClassCastException.
      return new ScrollEditBinding((ScrollView) rootView, backButton, continueButton, inputField,
          imageView, titleView);
    }
    // If getResourceName cannot resolve id, it throws Resources.NotFoundException instead of
    // producing the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
