/*
 * Collects eighteen required views from a LinearLayout-rooted layout: three chips, a chip group
 * inside a horizontal scroll view, seven labels, two progress indicators, a card, a guideline and
 * two barriers. inflate builds the tree and delegates to bind, which resolves the views one by one
 * in a fixed sequence and stops at the first miss. A binding therefore either has every field set
 * or is never created. The guideline and barriers are ConstraintLayout helpers that draw nothing,
 * yet they are exposed and required like the rest.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Guideline;

import com.applovin.sdk.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ChipFilterBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Returned by getRoot; bind's cast guarantees it is a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Chip firstChip;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final TextView firstLabel;

    @NonNull
    public final TextView secondLabel;

    @NonNull
    public final Chip secondChip;

    @NonNull
    public final TextView thirdLabel;

    @NonNull
    public final LinearProgressIndicator progressIndicator;

    @NonNull
    public final TextView fourthLabel;

    @NonNull
    public final TextView fifthLabel;

    /**
     * Draws nothing, but bind still requires it, so removing it from the layout makes bind throw.
     */
    @NonNull
    public final Guideline guideline;

    /**
     * Both barriers are required like any other child; a layout without them fails in bind.
     */
    @NonNull
    public final Barrier startBarrier;

    @NonNull
    public final Barrier endBarrier;

    @NonNull
    public final Chip thirdChip;

    @NonNull
    public final LinearProgressIndicator secondProgressIndicator;

    @NonNull
    public final TextView sixthLabel;

    @NonNull
    public final TextView seventhLabel;

    /**
     * Declared as HorizontalScrollView, so the view at this id must be that class or a subclass,
     * or bind fails with ClassCastException.
     */
    @NonNull
    public final HorizontalScrollView scrollView;

    @NonNull
    public final ChipGroup chipGroup;

    /**
     * Parameters come in the same order bind finds the views; adding a view means adding a field,
     * a parameter, an assignment and a lookup step in matching positions.
     */
    private ChipFilterBinding(@NonNull LinearLayout rootView, @NonNull Chip firstChip,
            @NonNull MaterialCardView card, @NonNull TextView firstLabel,
            @NonNull TextView secondLabel, @NonNull Chip secondChip,
            @NonNull TextView thirdLabel, @NonNull LinearProgressIndicator progressIndicator,
            @NonNull TextView fourthLabel, @NonNull TextView fifthLabel,
            @NonNull Guideline guideline, @NonNull Barrier startBarrier, @NonNull Barrier endBarrier,
            @NonNull Chip thirdChip, @NonNull LinearProgressIndicator secondProgressIndicator,
            @NonNull TextView sixthLabel, @NonNull TextView seventhLabel,
            @NonNull HorizontalScrollView scrollView, @NonNull ChipGroup chipGroup) {
        this.rootView = rootView;
        this.firstChip = firstChip;
        this.card = card;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.secondChip = secondChip;
        this.thirdLabel = thirdLabel;
        this.progressIndicator = progressIndicator;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.guideline = guideline;
        this.startBarrier = startBarrier;
        this.endBarrier = endBarrier;
        this.thirdChip = thirdChip;
        this.secondProgressIndicator = secondProgressIndicator;
        this.sixthLabel = sixthLabel;
        this.seventhLabel = seventhLabel;
        this.scrollView = scrollView;
        this.chipGroup = chipGroup;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ChipFilterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so the value returned is the layout's root, not the
        // parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(2131558644, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ChipFilterBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // Each step stores its id before the lookup. Example: if firstChip is found but the card
        // at 2131362016 is not, id is 2131362016 at the break, and the message names that
        // resource.
        missingId: {
            id = 2131361984;
            Chip firstChip = (Chip) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (firstChip == null) {
                break missingId;
            }

            id = 2131362016;
            MaterialCardView card = (MaterialCardView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            id = 2131362099;
            TextView firstLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (firstLabel == null) {
                break missingId;
            }

            id = 2131362114;
            TextView secondLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (secondLabel == null) {
                break missingId;
            }

            id = 2131362115;
            Chip secondChip = (Chip) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (secondChip == null) {
                break missingId;
            }

            id = 2131362116;
            TextView thirdLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (thirdLabel == null) {
                break missingId;
            }

            id = 2131362121;
            // Each result is cast to its field type, so a view with the expected id but an
            // unrelated class throws ClassCastException here rather than the NullPointerException
            // below.
            LinearProgressIndicator progressIndicator = (LinearProgressIndicator) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (progressIndicator == null) {
                break missingId;
            }

            id = 2131362122;
            TextView fourthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (fourthLabel == null) {
                break missingId;
            }

            id = 2131362146;
            TextView fifthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (fifthLabel == null) {
                break missingId;
            }

            id = 2131362202;
            Guideline guideline = (Guideline) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            // The barriers are looked up in the middle of the sequence, so a missing barrier is
            // reported before any later chip or label.
            id = 2131362277;
            Barrier startBarrier = (Barrier) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (startBarrier == null) {
                break missingId;
            }

            id = 2131362333;
            Barrier endBarrier = (Barrier) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (endBarrier == null) {
                break missingId;
            }

            id = 2131362334;
            Chip thirdChip = (Chip) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (thirdChip == null) {
                break missingId;
            }

            id = 2131362341;
            LinearProgressIndicator secondProgressIndicator = (LinearProgressIndicator) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (secondProgressIndicator == null) {
                break missingId;
            }

            id = 2131362342;
            TextView sixthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (sixthLabel == null) {
                break missingId;
            }

            id = 2131362426;
            TextView seventhLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (seventhLabel == null) {
                break missingId;
            }

            // This id is taken from the imported R class instead of a literal; it is matched
            // against the inflated tree in the same way.
            id = R.id.scrollView;
            HorizontalScrollView scrollView = (HorizontalScrollView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            // The chip group is looked up last, so its absence is reported only after the other
            // seventeen views were found.
            id = 2131362751;
            ChipGroup chipGroup = (ChipGroup) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (chipGroup == null) {
                break missingId;
            }

            // Reached only after all eighteen lookups; a root that is not a LinearLayout throws
            // ClassCastException here.
            return new ChipFilterBinding((LinearLayout) rootView, firstChip, card, firstLabel,
                    secondLabel, secondChip, thirdLabel, progressIndicator, fourthLabel, fifthLabel,
                    guideline, startBarrier, endBarrier, thirdChip, secondProgressIndicator,
                    sixthLabel, seventhLabel, scrollView, chipGroup);
        }
        // getResourceName throws Resources.NotFoundException for an unknown id, in which case that
        // exception replaces the message built below.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
