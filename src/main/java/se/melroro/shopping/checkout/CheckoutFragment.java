/*
 * Runs checkout inside a WebView driven by a CheckoutViewModel that it shares with
 * CheckoutActivity, since both request it with the activity as owner. The view binds LiveData from
 * the view model to the login fields, status texts, progress views and the web view's container,
 * and it sends user input back to the view model. WebView setup waits half a second, wipes cache,
 * storage and cookies, and tells the view model the web view is ready once the cookies are gone.
 * After that the view model pushes URLs and scripts through Rx streams, while page events,
 * progress and script results flow back to it, and a completed event finishes the activity with
 * the view model's result.
 */
package se.melroro.shopping.checkout;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.binding.WebFragmentBinding;
import app.help.HelpDialogs;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging.Logger;

import app.ui.ActivityHelper;
import app.ui.BackPressHandler;
import app.ui.TextWatcherAdapter;
import app.ui.ThrottledClickListener;

public class CheckoutFragment extends Fragment implements BackPressHandler {
    private static final Logger LOG = new Logger("Melroro.CheckoutFragment");

    private WebFragmentBinding binding;

    private CheckoutViewModel viewModel;
    /**
     * Created in onCreate on the main thread, so posted runnables run there; it is used both for
     * the delayed WebView setup and to move bridge callbacks onto that thread.
     */
    private Handler handler;

    /**
     * Holds the Rx subscriptions made in onCreateView, and it is cleared rather than disposed in
     * onDestroyView so it can be reused when the view is created again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Kept in a field so that the same instance that was posted can be removed in onDestroyView.
     */
    private final Runnable initWebViewRunnable = this::initWebView;

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // Uses the activity as owner, so it receives the same view model instance the activity
        // holds, and the factory is used only if none exists yet.
        viewModel = ViewModelProviders.of(getActivity(), new CheckoutViewModelFactory(getActivity(), getActivity().getIntent(), savedInstanceState)).get(CheckoutViewModel.class);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = WebFragmentBinding.inflate(inflater, container, false);

        // Delay initialization of WebView
        handler.postDelayed(initWebViewRunnable, 500);

        // Restore state
        binding.emailInput.setText(viewModel.getEmail());
        // The fields are filled before their text watchers are attached below, so restoring values
        // does not echo back into the view model as edits.
        binding.passwordInput.setText(viewModel.getPassword());
        binding.rememberCheckBox.setChecked(viewModel.isRememberCredentials());

        // Create listeners
        viewModel.getSpinnerVisibility().observe(getViewLifecycleOwner(), binding.scrollView::setVisibility);
        // Observing with the view lifecycle owner detaches these observers when the view is
        // destroyed while the fragment itself lives on.
        viewModel.getTitle().observe(getViewLifecycleOwner(), binding.statusText::setText);
        viewModel.getUsernameTitle().observe(getViewLifecycleOwner(), binding.errorText::setText);
        viewModel.getHeaderText().observe(getViewLifecycleOwner(), binding.continueButton::setText);
        viewModel.getSubmitEnabled().observe(getViewLifecycleOwner(), binding.continueButton::setEnabled);
        viewModel.getProgressVisibility().observe(getViewLifecycleOwner(), binding.footerLayout::setVisibility);
        viewModel.getProgress().observe(getViewLifecycleOwner(), binding.loadingBar::setProgress);
        viewModel.getStepLabel().observe(getViewLifecycleOwner(), binding.primaryText::setText);
        viewModel.getWebViewLoading().observe(getViewLifecycleOwner(), binding.refreshLayout::setRefreshing);
        viewModel.getWebViewVisibility().observe(getViewLifecycleOwner(), binding.refreshLayout::setVisibility);
        viewModel.getCreateAccountText().observe(getViewLifecycleOwner(), binding.subtitleText::setText);
        viewModel.getCreateAccountVisibility().observe(getViewLifecycleOwner(), binding.subtitleText::setVisibility);
        viewModel.getLoginText().observe(getViewLifecycleOwner(), binding.headerText::setText);
        viewModel.getLoginVisibility().observe(getViewLifecycleOwner(), binding.headerText::setVisibility);

        // Any completed value, true or false, finishes the activity, and the outcome is read from
        // the view model's result code and intent.
        viewModel.getCompletedEvent().observe(getViewLifecycleOwner(), this::finishCheckout);

        // Needed so that links inside the create-account text respond to taps.
        binding.subtitleText.setMovementMethod(LinkMovementMethod.getInstance());
        binding.refreshLayout.setColorSchemeResources(R.color.colorAccent);

        // Create listeners
        binding.continueButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::onPayClicked));
        binding.emailInput.addTextChangedListener(new TextWatcherAdapter((s) -> viewModel.setEmail(s)));
        binding.passwordInput.addTextChangedListener(new TextWatcherAdapter((s) -> viewModel.setPassword(s)));
        binding.submitButton.setOnClickListener(ActivityHelper.passwordToggleListener(binding.passwordInput, binding.submitButton));
        binding.rememberCheckBox.setOnCheckedChangeListener(this::onSwitchChanged);
        binding.refreshLayout.setOnRefreshListener(binding.webView::reload);

        // Observe view model
        disposables.add(viewModel.getGotoUrlEvent().subscribe(binding.webView::loadUrl));
        disposables.add(viewModel.getJavascriptEvent().subscribe(this::runJavascript));
        disposables.add(viewModel.getErrorEvent().subscribe(this::showDialogMessage));
        disposables.add(viewModel.getLoadErrorEvent().subscribe(this::showError));
        disposables.add(viewModel.getWarningEvent().subscribe(this::showFailedProducts));

        // Remove focus from webview, use root instead
        binding.getRoot().requestFocus();
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LOG.info("onDestroyView");

        // Clearing drops subscriptions that reference the old binding. Removing the runnable stops
        // initWebView from running against a destroyed view if the view goes within the first 500
        // ms.
        disposables.clear();
        handler.removeCallbacks(initWebViewRunnable);
        binding.webView.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.ShoppingCheckout, getContext());
    }

    // endregion

    // region Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The debug item is visible only when the application reports an admin user.
        menu.findItem(R.id.menu_debug).setVisible(((MelroroApp) getActivity().getApplication()).isAdminUser());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            HelpDialogs.showHelp(getActivity(), HelpDialogs.HelpTopic.ShoppingCheckout);
            return true;
        } else if (item.getItemId() == R.id.menu_debug) {
            // The debug item calls the view model's back handling rather than the fragment's.
            viewModel.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Backpress

    @Override
    public boolean onBackPressed() {
        // Example: with the web view VISIBLE and history to go back to, the press steps back a
        // page and returns true. If visibility is null or GONE, or there is no history, it returns
        // false and CheckoutActivity sets its result and closes.
        if (viewModel.getWebViewVisibility().getValue() != null && viewModel.getWebViewVisibility().getValue() == View.VISIBLE && binding.webView.canGoBack()) {
            binding.webView.goBack();
            return true;
        }

        // Not handled
        return false;
    }

    private void finishCheckout(Boolean success) {
        finishWithResult();
    }

    // endregion

    // region UI events

    private void onPayClicked() {
        ActivityHelper.hideKeyboardForFragment(this);

        viewModel.startCheckout();
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        viewModel.setRememberCredentials(isChecked);
    }

    // endregion

    // region Setup

    private void initWebView() {
        // Runs from the handler half a second after the view is created.
        configureWebView(binding.webView);
    }

    private void onCookiesCleared(Boolean cleared) {
        // The view model is told the web view is ready only after cookie removal finishes, not
        // when configureWebView returns.
        viewModel.onWebViewReady();
    }

    private void configureWebView(WebView webView) {
        // Allow local storage
        WebSettings settings = webView.getSettings();
        // JavaScript is required both for evaluateJavascript and for the MelroroApp bridge, while
        // pages still cannot open windows on their own.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Together with the clearing calls below, every setup starts with no cached pages,
        // history, form data, web storage or cookies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new CheckoutWebViewClient());
        webView.setWebChromeClient(new CheckoutChromeClient());
        // Pages reach the bridge object under the global name MelroroApp.
        webView.addJavascriptInterface(new JavascriptInterface(), "MelroroApp");

        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(this::onCookiesCleared);

        // Enable debugging in debuggable builds
        if ((getActivity().getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The web view can be inspected with remote debugging tools only when the app's
            // debuggable flag is set.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // endregion

    // region JavaScript

    @Keep
    private class JavascriptInterface {
        /**
         * The annotation exposes this method to page scripts, and both this bridge and
         * evaluateJavascript deliver their results to onJavascriptResult.
         */
        @android.webkit.JavascriptInterface
        public void scriptExecuted(String html) {
            // Called on a separate thread, so the result is relayed to the view model on the handler's thread
            handler.post(() -> viewModel.onJavascriptResult(html));
        }
    }

    private void runJavascript(String js) {
        // evaluateJavascript delivers its result to the callback on the main thread, so unlike the
        // bridge, no handler hop is needed here.
        binding.webView.evaluateJavascript(js, viewModel::onJavascriptResult);
    }

    // endregion

    // region Error handling

    private void showDialogMessage(ActivityHelper.ErrorDialogParams params) {
        ActivityHelper.showErrorParams(getActivity(), params);
    }

    private void showError(Throwable error) {
        // Passes retryCheckout as the action for the error handler, which leads to the view
        // model's onRetry.
        ActivityHelper.handleErrorWithAction(getActivity(), error, this::retryCheckout);
    }

    private void retryCheckout() {
        viewModel.onRetry();
    }

    private void showFailedProducts(String message) {
        ActivityHelper.showErrorMessage(getActivity(), message, null, "failed_products");
    }

    // endregion

    // region Helper

    private void finishWithResult() {
        // The fragment may already be detached when the completed event arrives, and in that case
        // nothing is set or finished.
        if (getActivity() != null) {
            getActivity().setResult(viewModel.getResultCode(), viewModel.getResultIntent());
            getActivity().finish();
        }
    }

    // endregion

    // region Support classes

    private class CheckoutWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Main-frame links that are not https are opened in an external app

            if (getActivity() != null && request.isForMainFrame() && request.getUrl() != null && !"https".equals(request.getUrl().getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(request.getUrl());
                try {
                    startActivity(intent);
                    return true;
                }
                catch (ActivityNotFoundException ex) {
                    LOG.error(ex, "WebView link failed");
                }
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Page start, page finish and both error callbacks are forwarded unchanged, and the
            // view model decides how they affect the UI state.
            viewModel.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            viewModel.onPageFinished(url);
        }

        /**
         * Called when resource not found, security error (SSL) or other problems
         */
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            viewModel.onReceivedError(request, error);
        }

        /**
         * Called when the server returned an error response (HTTP response status code >= 400)
         */
        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
            viewModel.onReceivedHttpError(request, errorResponse);
        }
    }

    private class CheckoutChromeClient extends WebChromeClient {
        /**
         * WebView progress, from 0 to 100, is passed to the view model.
         */
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Set progress
            viewModel.onProgressChanged(progress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage msg) {
            LOG.info("WebView console: %s %s", msg.messageLevel().name(), msg.message());

            // Returning true marks the console message as handled by this client after it has been
            // logged.
            return true;
        }
    }

    // endregion
}
