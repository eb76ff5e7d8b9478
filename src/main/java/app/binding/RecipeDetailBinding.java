/*
 * Binds a layout rooted in a ScrollView. inflate builds the tree and passes the root to bind,
 * which checks twenty-seven descendants by id in a fixed order. bind either returns a holder of
 * typed references or throws naming the first descendant absent. The fields cover three views
 * typed only as View, a linear layout, labels, three text inputs, eight chips and a horizontal
 * scroll container, two DynamicWidthSpinner instances, a card and a title. The constructor is
 * private and fed only by bind, so no field of a returned holder is null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.sdk.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import se.melroro.misc.DynamicWidthSpinner;

public final class RecipeDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The three section fields are typed as plain View, so any widget carrying these ids satisfies
   * bind; for them, only a missing id fails.
   */
  @NonNull
  public final View sectionOne;

  @NonNull
  public final View sectionTwo;

  @NonNull
  public final View sectionThree;

  @NonNull
  public final LinearLayout sectionLayout;

  @NonNull
  public final TextView labelOne;

  /**
   * bind only requires a DynamicWidthSpinner to exist under this id; its behaviour lives in that
   * class.
   */
  @NonNull
  public final DynamicWidthSpinner spinnerOne;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final EditText inputOne;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final EditText inputTwo;

  @NonNull
  public final Chip chipOne;

  @NonNull
  public final Chip chipTwo;

  @NonNull
  public final Chip chipThree;

  @NonNull
  public final Chip chipFour;

  /**
   * The horizontal scroll container is its own required lookup, separate from the chips; bind does
   * not check that the chips sit inside it.
   */
  @NonNull
  public final HorizontalScrollView chipScroll;

  @NonNull
  public final Chip chipFive;

  @NonNull
  public final Chip chipSix;

  @NonNull
  public final TextView labelFour;

  @NonNull
  public final Chip chipSeven;

  @NonNull
  public final Chip chipEight;

  @NonNull
  public final DynamicWidthSpinner spinnerTwo;

  @NonNull
  public final TextView labelFive;

  @NonNull
  public final TextView labelSix;

  @NonNull
  public final EditText inputThree;

  @NonNull
  public final TextView labelSeven;

  @NonNull
  public final TextView titleView;

  /**
   * Stores all twenty-seven references unchanged. Argument order must match the call at the end of
   * bind, and with so many parameters of the same type, a swapped pair would still compile.
   */
  private RecipeDetailBinding(@NonNull ScrollView rootView, @NonNull View sectionOne,
      @NonNull View sectionTwo, @NonNull View sectionThree,
      @NonNull LinearLayout sectionLayout, @NonNull TextView labelOne,
      @NonNull DynamicWidthSpinner spinnerOne, @NonNull TextView labelTwo,
      @NonNull MaterialCardView cardView, @NonNull EditText inputOne,
      @NonNull TextView labelThree, @NonNull EditText inputTwo, @NonNull Chip chipOne,
      @NonNull Chip chipTwo, @NonNull Chip chipThree, @NonNull Chip chipFour,
      @NonNull HorizontalScrollView chipScroll, @NonNull Chip chipFive, @NonNull Chip chipSix,
      @NonNull TextView labelFour, @NonNull Chip chipSeven, @NonNull Chip chipEight,
      @NonNull DynamicWidthSpinner spinnerTwo, @NonNull TextView labelFive,
      @NonNull TextView labelSix, @NonNull EditText inputThree, @NonNull TextView labelSeven,
      @NonNull TextView titleView) {
    this.rootView = rootView;
    this.sectionOne = sectionOne;
    this.sectionTwo = sectionTwo;
    this.sectionThree = sectionThree;
    this.sectionLayout = sectionLayout;
    this.labelOne = labelOne;
    this.spinnerOne = spinnerOne;
    this.labelTwo = labelTwo;
    this.cardView = cardView;
    this.inputOne = inputOne;
    this.labelThree = labelThree;
    this.inputTwo = inputTwo;
    this.chipOne = chipOne;
    this.chipTwo = chipTwo;
    this.chipThree = chipThree;
    this.chipFour = chipFour;
    this.chipScroll = chipScroll;
    this.chipFive = chipFive;
    this.chipSix = chipSix;
    this.labelFour = labelFour;
    this.chipSeven = chipSeven;
    this.chipEight = chipEight;
    this.spinnerTwo = spinnerTwo;
    this.labelFive = labelFive;
    this.labelSix = labelSix;
    this.inputThree = inputThree;
    this.labelSeven = labelSeven;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RecipeDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached returns the new ScrollView root rather than parent, and parent, if
    // non-null, still supplies layout params. A true attachToParent requires a non-null parent for
    // addView.
    View root = inflater.inflate(2131558606, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecipeDetailBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = 2131362101;
      // No cast can fail on these first three lookups because the target type is View. Later typed
      // lookups throw ClassCastException if the layout uses another widget class under their ids.
      View sectionOne = ViewBindings.findChildViewById(rootView, id);
      if (sectionOne == null) {
        break missingId;
      }

      id = 2131362102;
      View sectionTwo = ViewBindings.findChildViewById(rootView, id);
      if (sectionTwo == null) {
        break missingId;
      }

      id = 2131362103;
      View sectionThree = ViewBindings.findChildViewById(rootView, id);
      if (sectionThree == null) {
        break missingId;
      }

      id = 2131362281;
      LinearLayout sectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectionLayout == null) {
        break missingId;
      }

      id = 2131362283;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = 2131362300;
      DynamicWidthSpinner spinnerOne = ViewBindings.findChildViewById(rootView, id);
      if (spinnerOne == null) {
        break missingId;
      }

      id = 2131362305;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      // This card id is the same literal that AutoCompleteListBinding uses for its card.
      id = 2131362316;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = 2131362460;
      EditText inputOne = ViewBindings.findChildViewById(rootView, id);
      if (inputOne == null) {
        break missingId;
      }

      id = 2131362463;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = 2131362469;
      EditText inputTwo = ViewBindings.findChildViewById(rootView, id);
      if (inputTwo == null) {
        break missingId;
      }

      id = 2131362470;
      // Each of the eight chips is a separate required lookup. Four come before the scroll
      // container lookup and four after it, so a missing chip is reported only if everything
      // checked earlier exists.
      Chip chipOne = ViewBindings.findChildViewById(rootView, id);
      if (chipOne == null) {
        break missingId;
      }

      id = 2131362471;
      Chip chipTwo = ViewBindings.findChildViewById(rootView, id);
      if (chipTwo == null) {
        break missingId;
      }

      id = 2131362472;
      Chip chipThree = ViewBindings.findChildViewById(rootView, id);
      if (chipThree == null) {
        break missingId;
      }

      id = 2131362473;
      Chip chipFour = ViewBindings.findChildViewById(rootView, id);
      if (chipFour == null) {
        break missingId;
      }

      id = 2131362474;
      HorizontalScrollView chipScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipScroll == null) {
        break missingId;
      }

      id = 2131362475;
      Chip chipFive = ViewBindings.findChildViewById(rootView, id);
      if (chipFive == null) {
        break missingId;
      }

      id = 2131362476;
      Chip chipSix = ViewBindings.findChildViewById(rootView, id);
      if (chipSix == null) {
        break missingId;
      }

      id = 2131362477;
      TextView labelFour = ViewBindings.findChildViewById(rootView, id);
      if (labelFour == null) {
        break missingId;
      }

      id = 2131362478;
      Chip chipSeven = ViewBindings.findChildViewById(rootView, id);
      if (chipSeven == null) {
        break missingId;
      }

      id = 2131362479;
      Chip chipEight = ViewBindings.findChildViewById(rootView, id);
      if (chipEight == null) {
        break missingId;
      }

      id = 2131362528;
      DynamicWidthSpinner spinnerTwo = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTwo == null) {
        break missingId;
      }

      id = 2131362532;
      TextView labelFive = ViewBindings.findChildViewById(rootView, id);
      if (labelFive == null) {
        break missingId;
      }

      id = 2131362533;
      TextView labelSix = ViewBindings.findChildViewById(rootView, id);
      if (labelSix == null) {
        break missingId;
      }

      id = 2131362696;
      EditText inputThree = ViewBindings.findChildViewById(rootView, id);
      if (inputThree == null) {
        break missingId;
      }

      id = 2131362699;
      TextView labelSeven = ViewBindings.findChildViewById(rootView, id);
      if (labelSeven == null) {
        break missingId;
      }

      // The title id is taken from the imported resource class rather than written as a literal.
      id = R.id.title;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // This point is reached only when all twenty-seven views exist; the root must then be a
      // ScrollView or the cast throws ClassCastException.
      return new RecipeDetailBinding((ScrollView) rootView, sectionOne, sectionTwo, sectionThree,
          sectionLayout, labelOne, spinnerOne, labelTwo, cardView, inputOne, labelThree, inputTwo,
          chipOne, chipTwo, chipThree, chipFour, chipScroll, chipFive, chipSix, labelFour,
          chipSeven, chipEight, spinnerTwo, labelFive, labelSix, inputThree, labelSeven, titleView);
    }
    // id names the failing lookup. If, say, the spinner checked after labelOne is absent, id is
    // 2131362300 and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
