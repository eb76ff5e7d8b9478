/*
 * Binds a ScrollView-rooted form of thirty views: eleven text inputs, twelve labels, a floating
 * action button, an image, a progress bar, a rating bar and three guidelines. inflate creates the
 * tree from a layout resource and hands it to bind, which looks up each view by id in a fixed
 * sequence and throws on the first one absent. Every input and label is exposed as a typed field,
 * so reading or filling the form needs no further lookups. All fields are final and set only
 * through the private constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;

import com.applovin.sdk.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class DetailFormBinding implements androidx.viewbinding.ViewBinding {
    /**
     * Returned by getRoot; bind casts the inflated root to ScrollView, so the layout must use one
     * at the top.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Typed as EditText, so the view at this id must be an EditText or subclass, or bind throws
     * ClassCastException.
     */
    @NonNull
    public final EditText firstInput;

    @NonNull
    public final TextView firstLabel;

    /**
     * Declared as FloatingActionButton; the layout must place that class or a subclass at this id.
     */
    @NonNull
    public final FloatingActionButton actionButton;

    @NonNull
    public final EditText secondInput;

    @NonNull
    public final TextView secondLabel;

    @NonNull
    public final EditText thirdInput;

    @NonNull
    public final TextView thirdLabel;

    /**
     * The three guidelines draw nothing but are still required; removing any of them from the
     * layout makes bind throw.
     */
    @NonNull
    public final Guideline guidelineStart;

    @NonNull
    public final Guideline guidelineMiddle;

    @NonNull
    public final Guideline guidelineEnd;

    /**
     * The image's id is the one value in this bind taken from the imported R class rather than a
     * literal.
     */
    @NonNull
    public final ImageView image;

    /**
     * A missing progress bar stops binding just as a missing input does, even though it holds no
     * form data.
     */
    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final EditText fourthInput;

    @NonNull
    public final TextView fourthLabel;

    @NonNull
    public final EditText fifthInput;

    @NonNull
    public final TextView fifthLabel;

    @NonNull
    public final EditText sixthInput;

    @NonNull
    public final TextView sixthLabel;

    @NonNull
    public final EditText seventhInput;

    @NonNull
    public final TextView seventhLabel;

    @NonNull
    public final EditText eighthInput;

    @NonNull
    public final TextView eighthLabel;

    /**
     * Looked up between the eighth label and the ninth label, so its absence is reported before
     * any of the later views.
     */
    @NonNull
    public final RatingBar ratingBar;

    @NonNull
    public final TextView ninthLabel;

    @NonNull
    public final EditText ninthInput;

    @NonNull
    public final TextView tenthLabel;

    @NonNull
    public final EditText tenthInput;

    @NonNull
    public final TextView eleventhLabel;

    @NonNull
    public final EditText eleventhInput;

    /**
     * The last field looked up; a layout that lacks only this label still fails the whole bind.
     */
    @NonNull
    public final TextView twelfthLabel;

    /**
     * Argument order follows bind's lookup order; a new view needs a field, a parameter here, an
     * assignment and a lookup step, all in matching positions.
     */
    private DetailFormBinding(@NonNull ScrollView rootView, @NonNull EditText firstInput,
            @NonNull TextView firstLabel, @NonNull FloatingActionButton actionButton,
            @NonNull EditText secondInput, @NonNull TextView secondLabel,
            @NonNull EditText thirdInput, @NonNull TextView thirdLabel,
            @NonNull Guideline guidelineStart, @NonNull Guideline guidelineMiddle,
            @NonNull Guideline guidelineEnd, @NonNull ImageView image,
            @NonNull ProgressBar progressBar, @NonNull EditText fourthInput,
            @NonNull TextView fourthLabel, @NonNull EditText fifthInput,
            @NonNull TextView fifthLabel, @NonNull EditText sixthInput,
            @NonNull TextView sixthLabel, @NonNull EditText seventhInput,
            @NonNull TextView seventhLabel, @NonNull EditText eighthInput,
            @NonNull TextView eighthLabel, @NonNull RatingBar ratingBar,
            @NonNull TextView ninthLabel, @NonNull EditText ninthInput,
            @NonNull TextView tenthLabel, @NonNull EditText tenthInput,
            @NonNull TextView eleventhLabel, @NonNull EditText eleventhInput,
            @NonNull TextView twelfthLabel) {
        this.rootView = rootView;
        this.firstInput = firstInput;
        this.firstLabel = firstLabel;
        this.actionButton = actionButton;
        this.secondInput = secondInput;
        this.secondLabel = secondLabel;
        this.thirdInput = thirdInput;
        this.thirdLabel = thirdLabel;
        this.guidelineStart = guidelineStart;
        this.guidelineMiddle = guidelineMiddle;
        this.guidelineEnd = guidelineEnd;
        this.image = image;
        this.progressBar = progressBar;
        this.fourthInput = fourthInput;
        this.fourthLabel = fourthLabel;
        this.fifthInput = fifthInput;
        this.fifthLabel = fifthLabel;
        this.sixthInput = sixthInput;
        this.sixthLabel = sixthLabel;
        this.seventhInput = seventhInput;
        this.seventhLabel = seventhLabel;
        this.eighthInput = eighthInput;
        this.eighthLabel = eighthLabel;
        this.ratingBar = ratingBar;
        this.ninthLabel = ninthLabel;
        this.ninthInput = ninthInput;
        this.tenthLabel = tenthLabel;
        this.tenthInput = tenthInput;
        this.eleventhLabel = eleventhLabel;
        this.eleventhInput = eleventhInput;
        this.twelfthLabel = twelfthLabel;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DetailFormBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so the returned view is the layout's root rather
        // than the parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(2131558602, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DetailFormBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // id is reassigned before every lookup. Example: firstInput and firstLabel are found, but
        // the action button is absent; the break happens with id at 2131362013, and that
        // resource's name appears in the message.
        missingId: {
            id = 2131361879;
            EditText firstInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (firstInput == null) {
                break missingId;
            }

            id = 2131361880;
            TextView firstLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (firstLabel == null) {
                break missingId;
            }

            id = 2131362013;
            FloatingActionButton actionButton = (FloatingActionButton) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (actionButton == null) {
                break missingId;
            }

            id = 2131362053;
            EditText secondInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (secondInput == null) {
                break missingId;
            }

            id = 2131362055;
            TextView secondLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (secondLabel == null) {
                break missingId;
            }

            id = 2131362081;
            EditText thirdInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (thirdInput == null) {
                break missingId;
            }

            id = 2131362082;
            TextView thirdLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (thirdLabel == null) {
                break missingId;
            }

            // The guidelines are checked right after the third label, so with them missing, id at
            // the break is 2131362206 unless an earlier view was already absent.
            id = 2131362206;
            Guideline guidelineStart = (Guideline) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (guidelineStart == null) {
                break missingId;
            }

            id = 2131362207;
            Guideline guidelineMiddle = (Guideline) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (guidelineMiddle == null) {
                break missingId;
            }

            id = 2131362208;
            Guideline guidelineEnd = (Guideline) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (guidelineEnd == null) {
                break missingId;
            }

            // This id is resolved from the imported R class; the lookups that follow go back to
            // literals.
            id = R.id.image;
            ImageView image = (ImageView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = 2131362272;
            ProgressBar progressBar = (ProgressBar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = 2131362280;
            EditText fourthInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (fourthInput == null) {
                break missingId;
            }

            id = 2131362282;
            TextView fourthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (fourthLabel == null) {
                break missingId;
            }

            id = 2131362285;
            EditText fifthInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (fifthInput == null) {
                break missingId;
            }

            id = 2131362286;
            TextView fifthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (fifthLabel == null) {
                break missingId;
            }

            id = 2131362461;
            EditText sixthInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (sixthInput == null) {
                break missingId;
            }

            id = 2131362462;
            TextView sixthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (sixthLabel == null) {
                break missingId;
            }

            id = 2131362529;
            EditText seventhInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (seventhInput == null) {
                break missingId;
            }

            id = 2131362531;
            TextView seventhLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (seventhLabel == null) {
                break missingId;
            }

            id = 2131362534;
            EditText eighthInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (eighthInput == null) {
                break missingId;
            }

            id = 2131362535;
            TextView eighthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (eighthLabel == null) {
                break missingId;
            }

            // The RatingBar cast fails with ClassCastException, not the missing-view error, if
            // another widget class holds this id.
            id = 2131362568;
            RatingBar ratingBar = (RatingBar) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (ratingBar == null) {
                break missingId;
            }

            // From here on, each label is looked up before the input that follows it; the order
            // matters only for which id is reported when several views are missing.
            id = 2131362569;
            TextView ninthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (ninthLabel == null) {
                break missingId;
            }

            id = 2131362697;
            EditText ninthInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (ninthInput == null) {
                break missingId;
            }

            id = 2131362698;
            TextView tenthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (tenthLabel == null) {
                break missingId;
            }

            id = 2131362750;
            EditText tenthInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (tenthInput == null) {
                break missingId;
            }

            id = 2131362752;
            TextView eleventhLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (eleventhLabel == null) {
                break missingId;
            }

            id = 2131362787;
            EditText eleventhInput = (EditText) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (eleventhInput == null) {
                break missingId;
            }

            // Final step; if only this view is absent, id is 2131362789 at the break and the
            // message names that resource.
            id = 2131362789;
            TextView twelfthLabel = (TextView) androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (twelfthLabel == null) {
                break missingId;
            }

            // Reached only after all thirty lookups; a root that is not a ScrollView throws
            // ClassCastException.
            return new DetailFormBinding((ScrollView) rootView, firstInput, firstLabel, actionButton,
                    secondInput, secondLabel, thirdInput, thirdLabel, guidelineStart,
                    guidelineMiddle, guidelineEnd, image, progressBar, fourthInput, fourthLabel,
                    fifthInput, fifthLabel, sixthInput, sixthLabel, seventhInput, seventhLabel,
                    eighthInput, eighthLabel, ratingBar, ninthLabel, ninthInput, tenthLabel,
                    tenthInput, eleventhLabel, eleventhInput, twelfthLabel);
        }
        // id still holds the failed lookup's value; getResourceName gives the resource's name, or
        // throws Resources.NotFoundException if the id is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        // The message is the fixed prefix plus that resource name, so a log shows which view the
        // inflated tree lacked.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
