/*
 * Takes text shared into the app, pulls a web link out of it and asks the server to import a
 * recipe from that link. The import runs as a ServerTask. Its background action waits for login,
 * adds the recipe, then polls the local store until sync has brought the recipe in. On success the
 * task opens the recipe after an interstitial, and on failure it maps server errors to dialogs,
 * each of which ends the host activity through finishRunnable. setSharedContent must be called
 * before onCreate, which finishes the activity at once when no text was set; url, recipeId and
 * openPending are written by the task and read by the view and lifecycle callbacks.
 */
package se.melroro.recipebox;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.ads.InterstitialAdsLoader;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.recipeview.RecipeViewActivity;
import app.ui.ActivityHelper;
import app.ui.ServerTask;
import app.ui.ServerAction;

public class SharedLinkFragment extends Fragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.SharedLinkFragment");

    private TextView linkView;

    private ShoppingDatabase recipeStore;
    private Server server;

    private Handler handler;
    private Synchronizer synchronizer;

    private InterstitialAdsLoader adScheduler;

    private String subject;
    private String sharedText;
    private String url;
    /**
     * Set from the server's reply in the background action and read when the recipe screen is
     * opened.
     */
    private int recipeId;
    /**
     * Set when the import succeeds while the fragment is not resumed, so that onResume opens the
     * recipe instead.
     */
    private boolean openPending;

    private ServerTask fetchTask;

    /**
     * Matches an http or https link, allowing leading opening parentheses, and ignores case in the
     * scheme. The last character comes from a narrower set without period, comma, semicolon,
     * colon, question or exclamation mark, so punctuation directly after a link in a sentence is
     * left out of the match.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("\\(*https?://[-\\w+&@#/%=~()|?!:,.;]*[-\\w+&@#/%=~()|]", Pattern.CASE_INSENSITIVE);

    /**
     * Finishes the host activity only if the fragment is still attached. openRecipe and every
     * error dialog end with it.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    };

    /**
     * Starts the recipe screen for recipeId and then finishes this activity, so going back from
     * the recipe does not return to this screen.
     */
    private void openRecipe() {
        Analytics.getInstance().onScreenShown(Analytics.Screen.RecipeDetails);
        startActivity(RecipeViewActivity.createViewIntent(getActivity(), recipeId));
        finishRunnable.run();
    }

    private void fetchRecipeFromLink() {
        try {
            // Empty text takes the same path as text with no link: the IllegalArgumentException is
            // caught below and shown as a not-a-URL error. A null text never gets here, because
            // onCreate finishes first.
            if (sharedText.isEmpty()) throw new IllegalArgumentException();

            Matcher matcher = URL_PATTERN.matcher(sharedText);
            if (!matcher.find()) {
                matcher = URL_PATTERN.matcher("http://" + sharedText);
                if (!matcher.find()) {
                    throw new IllegalArgumentException();
                }
            }

            Analytics.getInstance().recordSharedLink();
            // Only the first match is kept, so when the text holds several links just the earliest
            // is imported.
            url = matcher.group();
            LOG.debug("Found url '%s'", url);

            fetchTask = new ServerTask(synchronizer, new ServerAction() {
                @Override
                public void run() {
                    long startTime = SystemClock.elapsedRealtime();

                    // When not logged in, a sync is requested and login is polled every 500 ms up
                    // to 15 * 2 * 2 = 60 times, about 30 seconds. A counter left at zero or below
                    // is reported as a NetworkException, which reaches the failure callback.
                    if (!server.isLoggedIn()) {
                        LOG.debug("Server is not logged in, waiting for the synchronizer to do that");
                        synchronizer.requestSync();

                        int maxWaitCycles = (15 * 2 * 2);
                        while (!server.isLoggedIn() && (maxWaitCycles-- > 0)) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ex) {
                                break;
                            }
                        }
                        if (maxWaitCycles <= 0) {
                            throw new Server.NetworkException("");
                        }
                    }

                    // The server creates the recipe and returns its id, but the recipe screen
                    // reads from the local store, so another sync is requested and the loop below
                    // waits for the recipe to arrive.
                    ServerModels.Recipe recipe = server.addRecipeFromUrl(url);
                    recipeId = recipe.id;
                    LOG.debug("Got recipe id %d, waiting for the synchronizer to fetch it", recipeId);
                    synchronizer.requestSync();

                    // Polls every 500 ms up to 30 * 2 * 2 = 120 times, about 60 seconds. It stops
                    // early if the task is cancelled or the recipe appears locally, and running
                    // out is again reported as a NetworkException.
                    int maxWaitCycles = (30 * 2 * 2);
                    try {
                        while (!fetchTask.isCancelled() && !recipeStore.hasRecipe(recipeId) && (maxWaitCycles-- > 0)) {
                            Thread.sleep(500);
                        }
                        if (maxWaitCycles <= 0) {
                            throw new Server.NetworkException("");
                        }
                        
                        // Keep this screen visible for at least 7 seconds, if not premium
                        MelroroApp application = ((MelroroApp) getActivity().getApplication());
                        if (!application.getAppComponent().isPremium()) {
                            // Pads the run so non-premium users see this screen for 7000 ms in
                            // total. For example, if the import took 2500 ms the thread sleeps
                            // another 4500 ms; if it took longer, no time is added.
                            long elapsed = SystemClock.elapsedRealtime() - startTime;
                            final long minTime = 7000;
                            if (elapsed < minTime) {
                                Thread.sleep(minTime - elapsed);
                            }
                        }
                    } catch (InterruptedException ex) {
                    }
                }
            }, new Runnable() {
                private void showRecipe() {
                    openRecipe();
                }

                @Override
                public void run() {
                    Analytics.getInstance().sharedLink(true);
                    LOG.debug("Success! Opening recipe %d", recipeId);
                    // Runs only while the fragment is attached. When resumed, the interstitial is
                    // shown first and the recipe opens from the callback given to showAd;
                    // otherwise opening waits for onResume via openPending.
                    if (getActivity() != null) {
                        // Try to catch a fullscreen ad
                        if (isResumed()) {
                            adScheduler.showAd(() -> showRecipe());
                        } else {
                            openPending = true;
                        }
                    }
                }
            }, new Releaser() {
                public void handleFailure(Exception ex) {
                    Analytics.getInstance().sharedLink(false);
                    if (getActivity() != null) {
                        // Handle common client errors specially
                        if ((ex instanceof Server.ServerException) && ((Server.ServerException) ex).isClientError()) {
                            Server.ServerException serverException = (Server.ServerException) ex;
                            if (serverException.getStatusCode() == 406) {
                                if ("MultipleRecipesFound".equals(serverException.getErrorCode())) {
                                    ActivityHelper.showTaggedInfo(getActivity(), getString(R.string.shared_link_client_failure_multiple_hint), "shared_link_client_failure", finishRunnable);
                                } else {
                                    ActivityHelper.showInfoMessage(getActivity(), Html.fromHtml(getString(R.string.shared_link_site_not_supported)), "shared_link_not_acceptable", finishRunnable);

                                }
                            } else {
                                ActivityHelper.showTaggedInfo(getActivity(), getString(R.string.shared_link_client_failure_hint), "shared_link_client_failure", finishRunnable);
                            }
                        } else if ((ex instanceof Server.ServerException) && ((Server.ServerException)ex).getStatusCode() == 500 && ((Server.ServerException)ex).getErrorCode().equals("DownloadFailed")) {
                            // Handle fetching errors specially
                            ActivityHelper.showInfoMessage(getActivity(), Html.fromHtml(getString(R.string.shared_link_download_failed_hint)), "shared_link_download_failed", finishRunnable);
                        } else {
                            // Every other failure, including the NetworkException timeouts above,
                            // goes to the shared error handler with finishRunnable as its action.
                            ActivityHelper.handleErrorWithAction(getActivity(), ex, finishRunnable);
                        }
                    }
                }

                @Override
                public void releaseValue(Object value) {
                    // The task reports failure through this Releaser, and the cast expects the
                    // value to be the Exception raised by the action.
                    handleFailure((Exception)value);
                }
            });
        }
        catch (IllegalArgumentException ex) {
            LOG.info("The shared message '%s' does not seem to be an URL", sharedText);
            CrashReporter.getInstance().recordException(ex);

            // The shared text is HTML-encoded before being placed in the HTML message, so any
            // markup characters in it show literally instead of being parsed.
            ActivityHelper.showError(getActivity(), Html.fromHtml(getString(R.string.shared_link_not_url, TextUtils.htmlEncode(sharedText))), ex, "shared_link_not_url", finishRunnable);
        }

        // fetchTask stays null when the text was rejected, so only a found link starts the task.
        if (fetchTask != null) {
            fetchTask.execute();
        }
    }

    /**
     * Must run before the fragment is created; onCreate reads sharedText and finishes the activity
     * when it is null.
     */
    public void setSharedContent(String subject, String text) {
        this.subject = subject;
        this.sharedText = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("Creating");

        // Retaining the instance keeps the fragment, its running task and its fields across
        // configuration changes, so onCreate and the import are not repeated on rotation.
        setRetainInstance(true);

        recipeStore = ((MelroroApp)getActivity().getApplication()).getShoppingDatabase();
        server = ((MelroroApp)getActivity().getApplication()).getServer();
        synchronizer = ((MelroroApp)getActivity().getApplication()).getSynchronizer();

        handler = new Handler();

        Analytics.getInstance().navigateTo(Analytics.Screen.SharedRecipeLink, getActivity());

        if (sharedText == null) {
            getActivity().finish();
        } else {
            // The import starts here, before any view exists, which is why onCreateView can
            // already show the matched url.
            fetchRecipeFromLink();

            // Load ads before it's needed
            adScheduler = new InterstitialAdsLoader(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shared_link, container, false);

        linkView = (TextView) rootView.findViewById(R.id.link_view);

        if (url != null) {
            String displayUrl = url;
            if (displayUrl.startsWith("http://")) {
                displayUrl = displayUrl.substring("http://".length());
            } else if (url.startsWith("https://")) {
                displayUrl = displayUrl.substring("https://".length());
            }
            linkView.setText(getString(R.string.shared_link_processing, displayUrl));
        }

        // Checks whether the user has the no ads package
        MelroroApp application = ((MelroroApp) getActivity().getApplication());

        // Non-premium users get a medium rectangle banner, and test mode uses a separate ad unit
        // id.
        if (!application.getAppComponent().isPremium()) {
            // Create an ad.
            BaseAdView adView = new AdView(getActivity());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            if (Server.isTestMode()) {
                adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
            } else {
                adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            }

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);

            // Add the AdView to the view hierarchy. The view will have no size
            // until the ad is loaded.
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.adView);
            layout.addView(adView);

        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.debug("Pausing");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("Resuming");
        Analytics.getInstance().navigateTo(Analytics.Screen.SharedRecipeLink, getActivity());
        // Completes an import that succeeded while the fragment was paused. This path opens the
        // recipe directly, without the interstitial.
        if (openPending) {
            LOG.debug("Recipe catching was successful while being in background");
            openRecipe();
        }
    }

}
