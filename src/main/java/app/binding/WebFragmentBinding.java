/*
 * Binds the web_fragment layout. bind looks up fifteen views by id into an array in a fixed order,
 * and the private constructor unpacks that array by index into typed fields under the FrameLayout
 * root. inflate builds the tree unattached and hands it to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import se.melroro.R;

/**
 * The checkout screen: the retailer login form, the step progress and the web view, under a
 * FrameLayout root.
 */
public final class WebFragmentBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView headerText;
    @NonNull
    public final TextView errorText;
    @NonNull
    public final EditText emailInput;
    @NonNull
    public final EditText passwordInput;
    @NonNull
    public final MaterialButton submitButton;
    @NonNull
    public final CheckBox rememberCheckBox;
    @NonNull
    public final MaterialButton continueButton;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final LinearLayout footerLayout;
    @NonNull
    public final ProgressBar loadingBar;
    @NonNull
    public final TextView primaryText;
    @NonNull
    public final SwipeRefreshLayout refreshLayout;
    @NonNull
    public final WebView webView;

    /**
     * The constructor relies on the array's order: views[i] is the view found for ids[i] in bind.
     * So index 6, checkout_password_toggle, becomes submitButton, and index 12,
     * checkout_step_text, becomes primaryText. Reordering ids without the same change here puts
     * views in the wrong fields or throws ClassCastException.
     */
    private WebFragmentBinding(@NonNull FrameLayout rootView, View[] views) {
        this.rootView = rootView;
        this.scrollView = (ScrollView) views[0];
        this.statusText = (TextView) views[1];
        this.headerText = (TextView) views[2];
        this.errorText = (TextView) views[3];
        this.emailInput = (EditText) views[4];
        this.passwordInput = (EditText) views[5];
        this.submitButton = (MaterialButton) views[6];
        this.rememberCheckBox = (CheckBox) views[7];
        this.continueButton = (MaterialButton) views[8];
        this.subtitleText = (TextView) views[9];
        this.footerLayout = (LinearLayout) views[10];
        this.loadingBar = (ProgressBar) views[11];
        this.primaryText = (TextView) views[12];
        this.refreshLayout = (SwipeRefreshLayout) views[13];
        this.webView = (WebView) views[14];
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebFragmentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the returned view the layout's root, which bind casts to
        // FrameLayout; attaching happens by hand below.
        View root = inflater.inflate(R.layout.web_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every view is required; the first missing one is named in the exception.
     */
    @NonNull
    public static WebFragmentBinding bind(@NonNull View rootView) {
        // Fifteen ids, one per field, in the order the constructor reads them.
        int[] ids = {R.id.checkout_form, R.id.checkout_title_text, R.id.checkout_hint_text, R.id.checkout_username_title,
                R.id.checkout_email, R.id.checkout_password, R.id.checkout_password_toggle, R.id.checkout_remember,
                R.id.checkout_continue, R.id.checkout_create_account, R.id.checkout_footer, R.id.checkout_progress,
                R.id.checkout_step_text, R.id.checkout_refresh, R.id.checkout_web_view};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // The search covers the root's descendants, so views nested inside the form or the
            // refresh layout are found too.
            views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
            if (views[i] == null) {
                throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(ids[i])));
            }
        }
        // Throws ClassCastException if the root is not a FrameLayout.
        return new WebFragmentBinding((FrameLayout) rootView, views);
    }
}
