/*
 * Binds the scroll_content layout. bind looks up seven views by id in one loop and stops at the
 * first missing one; the constructor stores them with the ScrollView root. inflate only builds the
 * tree and passes it to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import se.melroro.R;

/**
 * The premium offer: the text about what premium gives, and a price and a buy button for each of
 * the month, year and family offers.
 */
public final class ScrollContentBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    /**
     * labelNine through labelTwelve hold, in that order, the content text and the month, year and
     * family prices, as fixed by the index order in bind.
     */
    @NonNull
    public final TextView labelNine;

    @NonNull
    public final TextView labelTen;

    @NonNull
    public final TextView labelEleven;

    @NonNull
    public final TextView labelTwelve;

    @NonNull
    public final MaterialButton buyMonthButton;

    @NonNull
    public final MaterialButton buyYearButton;

    @NonNull
    public final MaterialButton buyFamilyButton;

    private ScrollContentBinding(@NonNull ScrollView rootView, @NonNull TextView labelNine,
            @NonNull TextView labelTen, @NonNull TextView labelEleven, @NonNull TextView labelTwelve,
            @NonNull MaterialButton buyMonthButton, @NonNull MaterialButton buyYearButton,
            @NonNull MaterialButton buyFamilyButton) {
        this.rootView = rootView;
        this.labelNine = labelNine;
        this.labelTen = labelTen;
        this.labelEleven = labelEleven;
        this.labelTwelve = labelTwelve;
        this.buyMonthButton = buyMonthButton;
        this.buyYearButton = buyYearButton;
        this.buyFamilyButton = buyFamilyButton;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the returned view the layout's root, which bind casts to
        // ScrollView.
        View root = inflater.inflate(R.layout.scroll_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScrollContentBinding bind(@NonNull View rootView) {
        // The order of ids fixes which view lands in which field below: indices 0 to 3 become the
        // four labels, and 4 to 6 become the month, year and family buy buttons.
        int[] ids = {R.id.premium_content_text, R.id.premium_month_price, R.id.premium_year_price,
                R.id.premium_family_price, R.id.premium_buy_month, R.id.premium_buy_year,
                R.id.premium_buy_family};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            // findChildViewById returns null when no descendant has the id, and the missing view's
            // resource name then goes into the message.
            if (views[i] == null) {
                String missingId = rootView.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        // Each cast throws ClassCastException if the view with that id has another type, and the
        // root must be a ScrollView.
        return new ScrollContentBinding((ScrollView) rootView, (TextView) views[0], (TextView) views[1],
                (TextView) views[2], (TextView) views[3], (MaterialButton) views[4],
                (MaterialButton) views[5], (MaterialButton) views[6]);
    }
}
