/*
 * Wraps one inflated layout with a LinearLayout root and exposes eighteen of its descendants as
 * typed fields: chips, labels, two progress indicators, a card, an image, a scroll view, a chip
 * group and constraint helpers. inflate creates the tree and defers to bind. bind resolves each
 * child by id in a fixed order and stops at the first one absent, throwing an exception whose
 * message carries that id's resource name. Only bind reaches the private constructor, so a holder
 * exists only when all eighteen views were found.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.sdk.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ProgressCardBinding implements ViewBinding {
  /**
   * The root is kept private and reached through getRoot, which returns it as a LinearLayout
   * rather than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Chip chipOne;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final TextView labelOne;

  @NonNull
  public final Chip chipTwo;

  @NonNull
  public final TextView labelTwo;

  @NonNull
  public final LinearProgressIndicator progressOne;

  @NonNull
  public final TextView labelThree;

  @NonNull
  public final TextView labelFour;

  /**
   * The guideline and both barriers are bound like any content view, so bind fails if the layout
   * lacks one, even if callers never touch them.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Barrier barrierOne;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Barrier barrierTwo;

  @NonNull
  public final Chip chipThree;

  @NonNull
  public final LinearProgressIndicator progressTwo;

  @NonNull
  public final TextView labelFive;

  @NonNull
  public final TextView labelSix;

  @NonNull
  public final HorizontalScrollView scrollView;

  @NonNull
  public final ChipGroup chipGroup;

  /**
   * Arguments are stored as given; they are non-null only because bind checks each one before this
   * call.
   */
  private ProgressCardBinding(@NonNull LinearLayout rootView, @NonNull Chip chipOne,
      @NonNull MaterialCardView cardView, @NonNull TextView labelOne, @NonNull Chip chipTwo,
      @NonNull TextView labelTwo, @NonNull LinearProgressIndicator progressOne,
      @NonNull TextView labelThree, @NonNull TextView labelFour, @NonNull Guideline guideline,
      @NonNull Barrier barrierOne, @NonNull ImageView imageView, @NonNull Barrier barrierTwo,
      @NonNull Chip chipThree, @NonNull LinearProgressIndicator progressTwo,
      @NonNull TextView labelFive, @NonNull TextView labelSix,
      @NonNull HorizontalScrollView scrollView, @NonNull ChipGroup chipGroup) {
    this.rootView = rootView;
    this.chipOne = chipOne;
    this.cardView = cardView;
    this.labelOne = labelOne;
    this.chipTwo = chipTwo;
    this.labelTwo = labelTwo;
    this.progressOne = progressOne;
    this.labelThree = labelThree;
    this.labelFour = labelFour;
    this.guideline = guideline;
    this.barrierOne = barrierOne;
    this.imageView = imageView;
    this.barrierTwo = barrierTwo;
    this.chipThree = chipThree;
    this.progressTwo = progressTwo;
    this.labelFive = labelFive;
    this.labelSix = labelSix;
    this.scrollView = scrollView;
    this.chipGroup = chipGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets parent provide layout params while returning the inflated
    // root, so bind searches that root and not the parent. A true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(2131558646, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressCardBinding bind(@NonNull View rootView) {
    // A missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = 2131361984;
      // The reported view is the first absent one in this sequence. If several are missing, only
      // the earliest checked here appears in the message.
      Chip chipOne = ViewBindings.findChildViewById(rootView, id);
      if (chipOne == null) {
        break missingId;
      }

      id = 2131362016;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = 2131362114;
      TextView labelOne = ViewBindings.findChildViewById(rootView, id);
      if (labelOne == null) {
        break missingId;
      }

      id = 2131362115;
      Chip chipTwo = ViewBindings.findChildViewById(rootView, id);
      if (chipTwo == null) {
        break missingId;
      }

      id = 2131362116;
      TextView labelTwo = ViewBindings.findChildViewById(rootView, id);
      if (labelTwo == null) {
        break missingId;
      }

      id = 2131362121;
      LinearProgressIndicator progressOne = ViewBindings.findChildViewById(rootView, id);
      if (progressOne == null) {
        break missingId;
      }

      id = 2131362122;
      TextView labelThree = ViewBindings.findChildViewById(rootView, id);
      if (labelThree == null) {
        break missingId;
      }

      id = 2131362146;
      TextView labelFour = ViewBindings.findChildViewById(rootView, id);
      if (labelFour == null) {
        break missingId;
      }

      id = 2131362202;
      // A view under this id that is not a Guideline fails the implicit cast with
      // ClassCastException rather than being reported as missing; the same holds for every typed
      // lookup here.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = 2131362277;
      Barrier barrierOne = ViewBindings.findChildViewById(rootView, id);
      if (barrierOne == null) {
        break missingId;
      }

      id = 2131362332;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = 2131362333;
      Barrier barrierTwo = ViewBindings.findChildViewById(rootView, id);
      if (barrierTwo == null) {
        break missingId;
      }

      id = 2131362334;
      Chip chipThree = ViewBindings.findChildViewById(rootView, id);
      if (chipThree == null) {
        break missingId;
      }

      id = 2131362341;
      LinearProgressIndicator progressTwo = ViewBindings.findChildViewById(rootView, id);
      if (progressTwo == null) {
        break missingId;
      }

      id = 2131362342;
      TextView labelFive = ViewBindings.findChildViewById(rootView, id);
      if (labelFive == null) {
        break missingId;
      }

      id = 2131362426;
      TextView labelSix = ViewBindings.findChildViewById(rootView, id);
      if (labelSix == null) {
        break missingId;
      }

      // This id comes from the imported resource class instead of a literal, but it is checked the
      // same way.
      id = R.id.scrollView;
      HorizontalScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = 2131362751;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      // This point is reached only when all eighteen lookups succeeded; the cast then requires the
      // root to be a LinearLayout.
      return new ProgressCardBinding((LinearLayout) rootView, chipOne, cardView, labelOne, chipTwo,
          labelTwo, progressOne, labelThree, labelFour, guideline, barrierOne, imageView,
          barrierTwo, chipThree, progressTwo, labelFive, labelSix, scrollView, chipGroup);
    }
    // id still holds the value set just before the failed lookup, and getResourceName turns it
    // into a readable name. An id the resources cannot name throws Resources.NotFoundException
    // instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
