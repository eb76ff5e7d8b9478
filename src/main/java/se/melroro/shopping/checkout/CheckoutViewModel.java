/*
 * Runs a scripted checkout in a web view. It fetches a list of steps from the server, then runs
 * them one by one once the web view is ready and the user has submitted credentials, reporting
 * progress through LiveData and Rx subjects that the screen observes. Each step either asks the
 * screen to load a URL or to run JavaScript, and it completes when the screen calls back through
 * onPageFinished or onJavascriptResult. The run state is stepIndex, running, the variables map and
 * the timeout and poll subscriptions, and cancelPending stops a run so that late callbacks are
 * dropped. Credentials are stored in preferences keyed by store name, and a finished run is
 * recorded in the saved state.
 */
package se.melroro.shopping.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.Keep;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.StringEscapeUtils;

import se.melroro.MelroroApp;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.SecurePreferences;
import se.melroro.shopping.clean.CompletedCheckoutManager;

import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import app.ui.ActivityHelper;
import app.ui.ServerRequests;

public class CheckoutViewModel extends androidx.lifecycle.AndroidViewModel {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.CheckoutViewModel");

    private final Server server;
    private final androidx.lifecycle.SavedStateHandle savedState;
    /**
     * Visibility fields hold View.VISIBLE or View.GONE. Every field here is written with setValue,
     * so it may only be changed on the main thread.
     */
    private final MutableLiveData<Integer> spinnerVisible = new MutableLiveData<>();
    private final MutableLiveData<Boolean> submitEnabled = new MutableLiveData<>();
    private final MutableLiveData<String> title = new MutableLiveData<>();
    private final MutableLiveData<String> usernameTitle = new MutableLiveData<>();
    private final MutableLiveData<String> headerText = new MutableLiveData<>();
    private final MutableLiveData<Integer> progressVisibility = new MutableLiveData<>();
    private final MutableLiveData<Integer> progress = new MutableLiveData<>();
    private final MutableLiveData<String> stepLabel = new MutableLiveData<>();
    private final MutableLiveData<Boolean> webViewLoading = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loginFormVisible = new MutableLiveData<>();
    private final MutableLiveData<Integer> webViewVisibility = new MutableLiveData<>();
    private final MutableLiveData<CharSequence> createAccountText = new MutableLiveData<>();
    private final MutableLiveData<Integer> createAccountVisibility = new MutableLiveData<>();
    private final MutableLiveData<String> loginText = new MutableLiveData<>();
    private final MutableLiveData<Integer> loginVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> webViewVisible = new MutableLiveData<>();
    /**
     * Set to true when the constructor finds a finished run in the saved state, and by onRetry,
     * which every error dialog receives as its callback.
     */
    private final MutableLiveData<Boolean> completedEvent;
    /**
     * These are PublishSubjects, so a subscriber only sees events emitted after it subscribes;
     * anything sent earlier is not replayed.
     */
    private final Subject<String> gotoUrlEvent = PublishSubject.create();
    private final Subject<String> javascriptEvent = PublishSubject.create();
    private final Subject<ActivityHelper.ErrorDialogParams> errorEvent = PublishSubject.create();
    private final Subject<Throwable> loadErrorEvent = PublishSubject.create();
    private final Subject<String> warningEvent = PublishSubject.create();

    private final int listId;
    private final String storeName;
    private final String chainId;
    private final String accountId;
    private final Integer storeId;
    private final String listName;
    private final List products;
    private final boolean showLoginHint;
    private final Map productNames;

    /**
     * Becomes true only when the last step completes, or when it is restored from the saved state;
     * getResultCode depends on it.
     */
    private boolean finished;
    private Disposable infoSubscription;

    /**
     * Raw list of ServerModels.CheckoutStep taken from checkoutInfo.createCart. It stays null
     * until the info request succeeds, which keeps submit disabled and the run from starting.
     */
    private List steps;
    /**
     * Index of the step being run; it equals steps.size() once the last step has finished.
     */
    private int stepIndex;
    private Disposable timeoutSubscription;
    private Disposable pollSubscription;
    /**
     * Values captured by SetVariableFromJavascript steps. wrapScript redeclares them in front of
     * every later script, and startSteps resets them for each run.
     */
    private HashMap<String, String> variables;
    private String email;
    private String password;
    private boolean rememberCredentials;
    /**
     * Product ids whose add-to-cart step reported failure; each run starts with an empty list.
     */
    private ArrayList<String> failedProducts;
    /**
     * True only from startSteps until the final step completes or cancelPending runs. Callbacks
     * check it so that results from a stopped run are dropped.
     */
    private boolean running;
    /**
     * Set by startCheckout. Together with webViewReady and loaded steps it forms the three start
     * conditions.
     */
    private boolean started;
    private boolean webViewReady;

    /**
     * The intent must carry the .input JSON written by CheckoutContract.buildIntent; the fields
     * copied from it never change afterwards.
     */
    public CheckoutViewModel(MelroroApp app, Intent intent, androidx.lifecycle.SavedStateHandle savedInstanceState) {
        super(app);

        server = app.getServer();
        savedState = savedInstanceState;
        completedEvent = new MutableLiveData<>();

        CheckoutInput input = JsonSerializer.getInstance().getGson().fromJson(intent.getStringExtra(".input"), CheckoutInput.class);
        listId = input.listId;
        storeName = input.storeName;
        chainId = input.chainId;
        accountId = input.accountId;
        storeId = input.storeId;
        listName = input.listName;
        products = input.products;
        showLoginHint = input.showLoginHint;
        productNames = input.productNames;

        spinnerVisible.setValue(View.VISIBLE);

        title.setValue(app.getString(2131951810, listName));
        headerText.setValue(app.getString(2131951796, listName));

        progressVisibility.setValue(View.GONE);
        webViewLoading.setValue(false);
        loginFormVisible.setValue(false);
        createAccountVisibility.setValue(View.GONE);

        webViewVisible.setValue(true);
        webViewVisibility.setValue(View.GONE);

        loginVisibility.setValue(View.GONE);

        // The saved state handle keeps this flag when the process is recreated. When it is set,
        // the model only signals completion and skips the server request and credential loading.
        finished = (savedInstanceState.get("mIsSuccessfullyCompleted") == Boolean.TRUE);
        if (finished) {
            LOG.info("Checkout was successfully completed last time");
            completedEvent.setValue(true);
        } else {
            loadCheckoutInfo();
            // Credentials must load before updateSubmitEnabled so that a remembered email and
            // password already count toward enabling submit.
            loadCredentials();
            updateSubmitEnabled();
        }
    }

    /**
     * Returns null when SecurePreferences.getSecurePreferences throws; every caller then skips
     * reading or writing credentials without any error.
     */
    private static SharedPreferences getCredentials(Context context) {
        try {
            return SecurePreferences.getSecurePreferences(context);
        } catch (Exception e) {
            LOG.error(e, "Could not access credentials");
            return null;
        }
    }

    private boolean isCompleted() {
        return finished;
    }

    /**
     * Returns the info directly from the server call; loadCheckoutInfo hands this method to
     * ServerRequests.fetchAsync.
     */
    private ServerModels.CheckoutInfo fetchCheckoutInfo(Server server) {
        return server.getCheckoutInfo(listId, storeName, accountId, chainId, storeId);
    }

    /**
     * Writes one line of the form var name = '...'; where the value passes through StringEscapeUtils.escapeEcmaScript before
     * being quoted and the key is written unchanged.
     */
    private static void appendVariable(StringBuilder buffer, Map.Entry<String, String> variable) {
        // Example: the entry token=a'b gives var token = 'a\'b'; followed by the line separator.
        // The key is not escaped, so it must already be a valid JavaScript identifier.
        buffer.append("var ")
                .append(variable.getKey())
                .append(" = '")
                .append(StringEscapeUtils.escapeEcmaScript(variable.getValue()))
                .append("';")
                .append(System.lineSeparator());
    }

    /**
     * The Disposable is kept so that onCleared can cancel a pending request. Results and errors
     * are observed on the main thread because the handlers call setValue.
     */
    private void loadCheckoutInfo() {
        infoSubscription = ServerRequests.fetchAsync(server, s -> fetchCheckoutInfo((Server) s))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onCheckoutInfo((ServerModels.CheckoutInfo) info), error -> onCheckoutInfoError((Throwable) error));
    }

    /**
     * Storing createCart in steps is what unblocks submission. startIfReady then starts the run at
     * once if the user has already submitted and the web view is ready.
     */
    private void onCheckoutInfo(ServerModels.CheckoutInfo checkoutInfo) {
        LOG.info("Got checkout info");

        // The create-account link is shown only when the server gives a non-empty URL and no email
        // was remembered.
        if (checkoutInfo.createAccountUrl != null && !checkoutInfo.createAccountUrl.isEmpty() && email == null) {
            createAccountText.setValue(ActivityHelper.underlineLinks(Html.fromHtml(getApplication().getString(2131951797,
                    checkoutInfo.createAccountUrl))));
            createAccountVisibility.setValue(View.VISIBLE);
        }

        if (showLoginHint) {
            loginText.setValue(getApplication().getString(2131951795, listName));
            loginVisibility.setValue(View.VISIBLE);
        }

        // Falls back to a local label when the server sends no username title.
        if (checkoutInfo.usernameTitle == null) {
            usernameTitle.setValue(getApplication().getString(2131951798));
        } else {
            usernameTitle.setValue(checkoutInfo.usernameTitle);
        }

        infoSubscription = null;
        steps = checkoutInfo.createCart;

        updateSubmitEnabled();
        startIfReady();
    }

    /**
     * Steps stay null after an error, so submit stays disabled and the run cannot start.
     */
    private void onCheckoutInfoError(Throwable throwable) {
        infoSubscription = null;
        loadErrorEvent.onNext(throwable);
    }

    /**
     * Fires 30 seconds after a step started without finishing. Stopping the run first makes any
     * late result from that step be ignored.
     */
    private void onTimeout(Long ignored) {
        LOG.warn("Error timeout, cancelling script");

        cancelPending();
        errorEvent.onNext(new ActivityHelper.ErrorDialogParams(getApplication().getString(2131951809), null, "javascript_failed",
                this::onRetry));
    }

    /**
     * Runs every second while a WaitForUrl step polls. The result comes back through
     * onJavascriptResult: a null result is ignored, but a result with success false for the
     * current step stops the run unless that step has a productId.
     */
    private void onErrorPoll(String src, Long ignored) {
        // Only the first 40 characters are logged; for a 10-character script Math.min keeps
        // substring within bounds.
        LOG.info("Polling for error using javascript %s...", src.substring(0, Math.min(40, src.length())));
        javascriptEvent.onNext(wrapScript(src));
    }

    /**
     * rememberCredentials becomes true whenever an email was stored, so saving continues on later
     * runs until setRememberCredentials(false) is called.
     */
    private void loadCredentials() {
        SharedPreferences prefs = getCredentials(getApplication().getApplicationContext());
        if (prefs != null) {
            email = prefs.getString(credentialKey("email"), null);
            password = prefs.getString(credentialKey("pass"), null);
            rememberCredentials = (email != null);
        }
    }

    /**
     * Removes both keys for this store only. apply writes in the background, not at once.
     */
    private void clearCredentials() {
        SharedPreferences prefs = getCredentials(getApplication().getApplicationContext());
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(credentialKey("email"));
            editor.remove(credentialKey("pass"));
            editor.apply();
        }
    }

    /**
     * Saves the current email and password under this store's keys; startCheckout calls it when
     * rememberCredentials is set.
     */
    private void saveCredentials() {
        SharedPreferences prefs = getCredentials(getApplication().getApplicationContext());
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(credentialKey("email"), email);
            editor.putString(credentialKey("pass"), password);
            editor.apply();
        }
    }

    /**
     * Builds one warning: a heading, then one failed product per line, using its productNames
     * entry when one exists and the raw id otherwise. Example: failures p1 and p2 with names {p1:
     * Milk} give the heading, then Milk, then p2. Nothing is sent when no product failed.
     */
    private void reportFailedProducts() {
        if (failedProducts != null && !failedProducts.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(getApplication().getString(2131951799));
            for (String product : failedProducts) {
                builder.append("\n")
                        .append(productNames.containsKey(product) ? (String) productNames.get(product) : product);
            }
            warningEvent.onNext(builder.toString());
        }
    }

    /**
     * Hides the spinner and progress and shows the web view and login form. It runs after a
     * finished run and on the second press of the back toggle.
     */
    private void resetState() {
        spinnerVisible.setValue(View.GONE);
        progressVisibility.setValue(View.GONE);
        webViewVisibility.setValue(View.VISIBLE);
        loginFormVisible.setValue(true);
        webViewVisible.setValue(false);
    }

    /**
     * Each step that waits starts one timer; onStepFinished disposes it before the next step
     * starts its own.
     */
    private void startTimeout() {
        timeoutSubscription = Observable.timer(30L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimeout);
    }

    /**
     * running is cleared first so that onStepFinished and onJavascriptResult ignore anything still
     * in flight. The timers are disposed and nulled so the next run starts without stale ones.
     */
    private void cancelPending() {
        running = false;

        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }

        if (pollSubscription != null) {
            pollSubscription.dispose();
            pollSubscription = null;
        }
    }

    /**
     * Emits every 1000 ms, the first emission after one second, until the step finishes or the run
     * is cancelled.
     */
    private void startErrorPolling(String src) {
        pollSubscription = Observable.interval(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> CheckoutViewModel.this.onErrorPoll(src, l));
    }

    /**
     * Resets the per-run state so that a new run starts clean, then runs step 0.
     */
    private void startSteps() {
        stepIndex = 0;
        variables = new HashMap<>();
        failedProducts = new ArrayList<>();
        running = true;
        updateProgress();
        executeStep();
    }

    /**
     * Submit is allowed only when the web view is ready, the steps have loaded and both
     * credentials are non-empty. The value is set only when it changes or was never set, so
     * observers are not notified without need.
     */
    private void updateSubmitEnabled() {
        boolean enabled = webViewReady && steps != null
                && email != null && !email.isEmpty()
                && password != null && !password.isEmpty();

        if (submitEnabled.getValue() == null || enabled != submitEnabled.getValue()) {
            submitEnabled.setValue(enabled);
        }
    }

    /**
     * Example: storeName Demo and key email give shopping_checkout_Demo_email, so each store keeps
     * its own credentials.
     */
    private String credentialKey(String key) {
        return String.format("%s%s_%s", "shopping_checkout_", storeName, key);
    }

    /**
     * Called from onCheckoutInfo, onWebViewReady and startCheckout, so the run begins when the
     * last of the three conditions is met.
     */
    private void startIfReady() {
        if (webViewReady && steps != null && started) {
            startSteps();
        }
    }

    /**
     * The finish counts as one extra unit, with integer division rounding down. With 4 steps, step
     * 0 shows 100*1/5 = 20; after the last step, stepIndex 4 gives 100*5/5 = 100. The label
     * changes only for steps that name a process state, so other steps keep the previous label.
     */
    private void updateProgress() {
        progress.setValue(100 * (stepIndex + 1) / (steps.size() + 1));
        if (stepIndex < steps.size()) {
            if (((ServerModels.CheckoutStep) steps.get(stepIndex)).processState != null) {
                // A state not matched by any case sets an empty label.
                String label = "";
                switch (((ServerModels.CheckoutStep) steps.get(stepIndex)).processState) {
                    case Connecting:
                        label = getApplication().getString(2131951804);
                        break;
                    case Adding:
                        label = getApplication().getString(2131951801);
                        break;
                    case Authenticating:
                        label = getApplication().getString(2131951802);
                        break;
                    case Cleaning:
                        label = getApplication().getString(2131951803);
                        break;
                    case Finishing:
                        label = getApplication().getString(2131951805);
                        break;
                    case SelectingStore:
                        label = getApplication().getString(2131951806);
                        break;
                }
                stepLabel.setValue(label);
            }
        }
    }

    /**
     * Dispatches on step.action. Steps that wait on the web view start the 30-second timeout and
     * return; they complete later through onPageFinished or onJavascriptResult. Any exception,
     * including a missing parameter, cancels the run and raises the error dialog.
     */
    private void executeStep() {
        try {
            ServerModels.CheckoutStep step = (ServerModels.CheckoutStep) steps.get(stepIndex);
            LOG.info("Executing step %d: %s", stepIndex, step.action.name());

            // requireNonNull in each case turns missing parameters into an exception that the
            // catch below handles.
            com.google.gson.JsonObject params = step.parameters != null ? step.parameters.getAsJsonObject() : null;
            switch (step.action) {
                case GotoUrl:
                    Objects.requireNonNull(params);
                    String url = params.get("url").getAsString();
                    LOG.info("Opening url %s", url);
                    startTimeout();
                    gotoUrlEvent.onNext(url);
                    break;
                // Sends nothing to the page. The step finishes when onPageFinished reports exactly
                // this url, and it polls errorPollingSrc in the meantime when that parameter is
                // given.
                case WaitForUrl: {
                    Objects.requireNonNull(params);
                    LOG.info("Waiting for url %s", params.get("url").getAsString());
                    if (params.has("errorPollingSrc")) {
                        startErrorPolling(params.get("errorPollingSrc").getAsString());
                    }
                    startTimeout();
                    break;
                }
                case ExecuteJavascript: {
                    Objects.requireNonNull(params);
                    String src = params.get("src").getAsString();
                    LOG.info("Executing javascript %s...", src.substring(0, Math.min(40, src.length())));
                    startTimeout();
                    javascriptEvent.onNext(wrapScript(src));
                    break;
                }
                case ExecuteLoginJavascript: {
                    Objects.requireNonNull(params);
                    String src = params.get("src").getAsString();
                    LOG.info("Executing login javascript %s...", src.substring(0, Math.min(40, src.length())));
                    // src must evaluate to a function. It is called with the email and password,
                    // each passed through StringEscapeUtils.escapeEcmaScript and single-quoted.
                    String script = String.format("%s('%s', '%s');", src, StringEscapeUtils.escapeEcmaScript(email), StringEscapeUtils.escapeEcmaScript(password));
                    startTimeout();
                    javascriptEvent.onNext(wrapScript(script));
                    break;
                }
                // The result of this script must carry a value, which onJavascriptResult stores
                // under the step's name parameter.
                case SetVariableFromJavascript: {
                    Objects.requireNonNull(params);
                    String src = params.get("src").getAsString();
                    LOG.info("Executing javascript for result %s...", src.substring(0, Math.min(40, src.length())));
                    startTimeout();
                    javascriptEvent.onNext(wrapScript(src));
                    break;
                }
                // Any other action finishes at once, which runs the next step within the same
                // call.
                default:
                    LOG.info("Skipping unknown step");
                    onStepFinished();
            }
        } catch (Throwable throwable) {
            LOG.error(throwable, "Unhandled exception when executing step %d", stepIndex);
            cancelPending();
            errorEvent.onNext(new ActivityHelper.ErrorDialogParams(getApplication().getString(2131951809), null, "unhandled_exception",
                    this::onRetry));
        }
    }

    /**
     * Calls after the run has stopped are ignored, so a late page load or script result cannot
     * advance a cancelled run. Both timers are disposed here because each step starts new ones.
     * After the last step it records completion, stores the cart and logs analytics; otherwise it
     * calls executeStep directly.
     */
    private void onStepFinished() {
        if (running) {
            LOG.info("Finished step %d", stepIndex);
            stepIndex += 1;
            updateProgress();

            if (timeoutSubscription != null) {
                timeoutSubscription.dispose();
                timeoutSubscription = null;
            }

            if (pollSubscription != null) {
                pollSubscription.dispose();
                pollSubscription = null;
            }

            if (stepIndex == steps.size()) {
                LOG.info("Finished all steps!");

                reportFailedProducts();
                resetState();

                finished = true;
                running = false;

                // Saved so that a recreated model reports completion instead of running the script
                // again.
                savedState.set("mIsSuccessfullyCompleted", true);

                CompletedCheckoutManager.getInstance().saveCart(listId, storeName, listName, chainId, accountId, storeId, products);
                Analytics.getInstance().checkoutCompleted(storeName, chainId, accountId, storeId, products.size());
            } else {
                executeStep();
            }
        } else {
            LOG.info("Not going to next step as script is no longer running");
        }
    }

    public LiveData<Boolean> getSubmitEnabled() {
        return submitEnabled;
    }

    public LiveData<Integer> getCreateAccountVisibility() {
        return createAccountVisibility;
    }

    public LiveData<Integer> getProgress() {
        return progress;
    }

    public LiveData<Integer> getProgressVisibility() {
        return progressVisibility;
    }

    public LiveData<Boolean> getWebViewVisible() {
        return webViewVisible;
    }

    public LiveData<String> getTitle() {
        return title;
    }

    public String getListName() {
        return listName;
    }

    public LiveData<String> getHeaderText() {
        return headerText;
    }

    public LiveData<CharSequence> getCreateAccountText() {
        return createAccountText;
    }

    public LiveData<String> getLoginText() {
        return loginText;
    }

    public LiveData<Integer> getLoginVisibility() {
        return loginVisibility;
    }

    public LiveData<Integer> getWebViewVisibility() {
        return webViewVisibility;
    }

    public LiveData<Integer> getSpinnerVisibility() {
        return spinnerVisible;
    }

    public LiveData<Boolean> getCompletedEvent() {
        return completedEvent;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRememberCredentials() {
        return rememberCredentials;
    }

    public Observable<String> getGotoUrlEvent() {
        return gotoUrlEvent;
    }

    public Observable<String> getJavascriptEvent() {
        return javascriptEvent;
    }

    public Observable<String> getWarningEvent() {
        return warningEvent;
    }

    public LiveData<String> getStepLabel() {
        return stepLabel;
    }

    /**
     * RESULT_OK only when every step has completed, in this run or in one restored from the saved
     * state.
     */
    public int getResultCode() {
        return isCompleted() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /**
     * Always null, so CheckoutContract.parseResult returns a new, empty CheckoutOutput whatever
     * the result code.
     */
    public Intent getResultIntent() {
        return null;
    }

    public Observable<ActivityHelper.ErrorDialogParams> getErrorEvent() {
        return errorEvent;
    }

    public Observable<Throwable> getLoadErrorEvent() {
        return loadErrorEvent;
    }

    public LiveData<String> getUsernameTitle() {
        return usernameTitle;
    }

    /**
     * Back works as a toggle. If the web view is showing, it is hidden and the progress bar
     * returns (after submit) or the spinner returns (before submit); otherwise resetState shows
     * the web view again with the login form.
     */
    public void onBackPressed() {
        if (webViewVisibility.getValue() != null && webViewVisibility.getValue() != View.GONE) {
            if (started) {
                progressVisibility.setValue(View.VISIBLE);
            } else {
                spinnerVisible.setValue(View.VISIBLE);
            }
            webViewVisibility.setValue(View.GONE);
        } else {
            resetState();
        }
    }

    /**
     * Every error dialog receives this as its retry callback. It only sets completedEvent and
     * leaves any further handling to the observer.
     */
    public void onRetry() {
        completedEvent.setValue(true);
    }

    /**
     * Disposes whatever is still pending; a subscription that is null was already disposed or
     * never started.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        LOG.info("onCleared");

        if (infoSubscription != null) {
            infoSubscription.dispose();
        }

        if (timeoutSubscription != null) {
            timeoutSubscription.dispose();
        }

        if (pollSubscription != null) {
            pollSubscription.dispose();
        }
    }

    /**
     * Each change to a credential recomputes whether submit is allowed.
     */
    public void setEmail(String email) {
        this.email = email;
        updateSubmitEnabled();
    }

    public void setPassword(String password) {
        this.password = password;
        updateSubmitEnabled();
    }

    public void setRememberCredentials(boolean rememberCredentials) {
        this.rememberCredentials = rememberCredentials;
    }

    /**
     * Disables submit and switches to the progress view, then stores or erases credentials
     * according to the remember choice. The run starts now only if the web view and the steps are
     * ready; otherwise it starts when the last of them arrives.
     */
    public void startCheckout() {
        started = true;

        spinnerVisible.setValue(View.GONE);
        submitEnabled.setValue(false);
        progressVisibility.setValue(View.VISIBLE);
        createAccountVisibility.setValue(View.GONE);
        loginVisibility.setValue(View.GONE);

        if (rememberCredentials) {
            saveCredentials();
        } else {
            clearCredentials();
        }

        startIfReady();
    }

    /**
     * Handles every script result, including results from error polling. A Java null, or the
     * strings null or undefined, means the script failed, which stops the run except during
     * WaitForUrl polling. Any other value must parse as CheckoutJSResult.
     */
    public void onJavascriptResult(String json) {
        if (running) {
            ServerModels.CheckoutStep step = (ServerModels.CheckoutStep) steps.get(stepIndex);
            ServerModels.CheckoutStepAction action = step.action;

            if (json == null || json.equals("null") || json.equals("undefined")) {
                if (action == ServerModels.CheckoutStepAction.WaitForUrl) {
                    LOG.info("Error polling javascript failed, ignoring");
                } else {
                    LOG.warn("Javascript execution failed!");
                    cancelPending();
                    errorEvent.onNext(new ActivityHelper.ErrorDialogParams(getApplication().getString(2131951809), null,
                            "javascript_failed", this::onRetry));
                }
            } else {
                CheckoutJSResult result = JsonSerializer.getInstance().getGson().fromJson(json, CheckoutJSResult.class);
                // A result whose step differs from stepIndex is stale. For example, a poll tagged
                // step 3 that arrives after stepIndex moved to 4 is dropped. async true means the
                // script will report again later.
                if (result.step == stepIndex) {
                    if (!result.async) {
                        if (result.success) {
                            if (action == ServerModels.CheckoutStepAction.WaitForUrl) {
                                LOG.info("Error polling script executed successfully");
                            } else if (action == ServerModels.CheckoutStepAction.SetVariableFromJavascript) {
                                // For this action, a success without a value is treated as a
                                // failure.
                                if (result.value != null) {
                                    String name = step.parameters.getAsJsonObject().get("name").getAsString();
                                    LOG.info("Setting variable %s: %s", name, result.value);
                                    variables.put(name, result.value);
                                    onStepFinished();
                                } else {
                                    LOG.warn("Did not get any value for the variable");
                                    cancelPending();
                                    errorEvent.onNext(new ActivityHelper.ErrorDialogParams(getApplication().getString(2131951809), null,
                                            "javascript_unsuccessful", this::onRetry));
                                }
                            } else {
                                LOG.info("Javascript executed successfully");
                                onStepFinished();
                            }
                        } else {
                            LOG.warn("Javascript executed unsuccessfully");
                            // A failure on a step tied to a product is recorded and skipped so
                            // that one missing item does not stop the checkout;
                            // reportFailedProducts lists these failures at the end.
                            if (step.productId != null && !step.productId.isEmpty()) {
                                LOG.info("Adding product %s failed, continuing with next product", step.productId);
                                failedProducts.add(step.productId);
                                onStepFinished();
                            } else {
                                cancelPending();
                                errorEvent.onNext(new ActivityHelper.ErrorDialogParams(getApplication().getString(2131951809), null,
                                        "javascript_unsuccessful", this::onRetry));
                            }
                        }
                    } else {
                        LOG.info("Waiting for async result...");
                    }
                } else {
                    LOG.info("Ignoring javascript result for step %d", result.step);
                }
            }
        } else {
            LOG.info("Ignoring javascript result, script is no longer running");
        }
    }

    // Declares the collected variables in a function scope before the script runs
    private String wrapScript(String src) {
        // With no variables the script is passed unchanged. Otherwise src follows return inside a
        // function that is called at once, so src should be an expression whose value becomes the
        // script result. Example: with token=x the lines are (function() {, var token = 'x';,
        // return src, then })();.
        if (variables.isEmpty()) {
            return src;
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append("(function() {")
                    .append(System.lineSeparator());
            variables.entrySet().stream().forEach(variable -> appendVariable(buffer, variable));
            buffer.append("return ").append(src)
                    .append(System.lineSeparator())
                    .append("})();");
            return buffer.toString();
        }
    }

    /**
     * GotoUrl finishes on the next page load whatever its url. WaitForUrl finishes only on an
     * exact string match with its url parameter. Other actions ignore page loads.
     */
    public void onPageFinished(String url) {
        LOG.info("Page finished: %s", url);

        // After the last step stepIndex equals steps.size(), so later page loads change nothing.
        if (stepIndex < steps.size()) {
            ServerModels.CheckoutStep step = (ServerModels.CheckoutStep) steps.get(stepIndex);
            switch (step.action) {
                case GotoUrl: {
                    onStepFinished();
                    break;
                }
                case WaitForUrl: {
                    if (url.equals(step.parameters.getAsJsonObject().get("url").getAsString())) {
                        onStepFinished();
                    }
                    break;
                }
            }
        }
    }

    public void onPageStarted(String url) {
        LOG.info("Page started: %s", url);
    }

    /**
     * Loading is tracked only while the web view is visible, and a load counts as done at 100.
     */
    public void onProgressChanged(int newProgress) {
        if ((Integer) webViewVisibility.getValue() == View.VISIBLE) {
            webViewLoading.setValue(newProgress != 100);
        }
    }

    /**
     * Marks one of the three start conditions as met.
     */
    public void onWebViewReady() {
        LOG.info("WebView ready");

        webViewReady = true;
        updateSubmitEnabled();
        startIfReady();
    }

    /**
     * Only main-frame failures are handled; subresource errors are ignored, and errors outside a
     * run are only logged.
     */
    public void onReceivedError(WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            LOG.warn("Webview error for %s: %s", request.getUrl(), error.getDescription());
            if (running) {
                cancelPending();
                errorEvent.onNext(new ActivityHelper.ErrorDialogParams(
                        getApplication().getString(2131952613, listName, error.getDescription()), null, "unhandled_exception",
                        this::onRetry));
            }
        }
    }

    /**
     * An HTTP error stops the run only when it hits the exact url the current GotoUrl step loaded.
     * Other error responses, including those on later pages, are only logged.
     */
    public void onReceivedHttpError(WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            LOG.warn("Webview response error for %s: %d", request.getUrl(), errorResponse.getStatusCode());

            if (running) {
                if (stepIndex < steps.size()) {
                    ServerModels.CheckoutStep step = (ServerModels.CheckoutStep) steps.get(stepIndex);
                    if (step.action == ServerModels.CheckoutStepAction.GotoUrl
                            && request.getUrl().toString().equals(step.parameters.getAsJsonObject().get("url").getAsString())) {
                        cancelPending();
                        errorEvent.onNext(new ActivityHelper.ErrorDialogParams(
                                getApplication().getString(2131952613, listName, Integer.toString(errorResponse.getStatusCode())),
                                null, "unhandled_exception", this::onRetry));
                    }
                }
            }
        }
    }

    public LiveData<Boolean> getWebViewLoading() {
        return webViewLoading;
    }

    public LiveData<Boolean> getLoginFormVisible() {
        return loginFormVisible;
    }

    @Keep
    private static class CheckoutJSResult {
        boolean async;
        int step;
        boolean success;
        String value;
    }
}
