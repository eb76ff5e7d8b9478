/*
 * Keeps a local shopping database in step with the server by running synchronization passes on its
 * own Android looper thread. Each pass checks connectivity and logs in if needed. On the first
 * pass it also fetches version and user information. It then pushes local changes through the
 * item, store and active-recipe synchronizers and compares server data indicators with cached
 * hashes to decide what to refetch. Last, it runs each registered plugin until the plugin reports
 * Ok. A pass reschedules itself every 10 seconds until it decides to sleep, and requestSync, some
 * listener setters and syncNow wake it. Listeners receive state changes, progress and errors.
 */
package se.melroro.common.backend;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import cartdata.CartApi;

import org.joda.time.DateTime;

import se.melroro.common.R;
import se.melroro.common.backend.items.ItemsSynchronizer;
import se.melroro.common.backend.stores.StoresSynchronizer;
import se.melroro.common.backend.activerecipes.ActiveRecipesSynchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.CrashReporter;
import se.melroro.common.misc.ElapsedClock;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.RefCounted;

import io.reactivex.rxjava3.subjects.SingleSubject;

/**
 * Extends HandlerThread so that every pass, plugin change and shutdown step posted to its Handler
 * runs one at a time on the looper. The sub-synchronizers and CartApi are given this object as
 * their SyncCallback.
 */
public class Synchronizer extends HandlerThread implements SyncCallback
{
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.Synchronizer");

    /**
     * Receives login failures, upgrade demands and add-item errors. While this listener or the
     * recipe box listener is set, the thread keeps rescheduling instead of going to sleep.
     */
    public interface SyncListener
    {
        enum SyncError
        {
            Unknown,
            PasswordInvalid
        }

        /**
         * Called when version info demands an upgrade; the server session is cleared right
         * afterwards.
         */
        void onUpgradeNeeded();
        void onError(SyncError error);
        /**
         * Gets a message from string resources, the causing exception and a string id naming the
         * message.
         */
        void showError(String message, Exception e, String id);
    }

    public interface RecipeBoxListener
    {
        void onRecipeBoxChanged();
    }

    /**
     * Receives every state transition and the progress of the running pass as an integer
     * percentage.
     */
    public interface StatusListener
    {
        void onStateChanged(SyncState state);

        void onProgress(int percentageFinished);
    }

    public interface ItemListsListener
    {
        void onItemListsChanged(List items);
    }

    /**
     * A plugin's synchronize is called again and again within one pass for as long as it returns
     * More.
     */
    public interface SyncPlugin
    {
        String getName();

        PluginResult synchronize();
    }

    public enum PluginResult
    {
        Ok,
        More
    }

    /**
     * Stored as its ordinal in the state field and turned back into a constant with
     * values()[ordinal].
     */
    public enum SyncState
    {
        NotStarted,
        Shutdown,
        Sleeping,
        Failed,
        Synchronizing,
        Connected
    }

    /**
     * Subscription to the item store's error reporter, bound to the current sync listener;
     * disposed whenever that listener is replaced.
     */
    private Disposable subscription;

    /**
     * Created lazily by getHandler once the thread's looper exists.
     */
    private Handler handler;

    private Context context;

    private Server server;

    private ShoppingDatabase database;

    private ElapsedClock tracker;
    /**
     * The listener references are atomic because setters may run on any thread while passes read
     * them on the sync thread.
     */
    private AtomicReference<SyncListener> synchronizerListener = new AtomicReference<>();

    private AtomicReference<StatusListener> statusListener = new AtomicReference<>();

    private AtomicReference<ItemListsListener> itemListsListener = new AtomicReference<>();

    private AtomicReference<RecipeBoxListener> recipeBoxListener = new AtomicReference<>();

    /**
     * Holds a SyncState ordinal so that other threads can read the current state without locking.
     */
    private AtomicInteger state = new AtomicInteger(SyncState.NotStarted.ordinal());

    /**
     * While true, checkPaused holds the pass in one-second sleeps.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * Set by shutdown; checkQuit then throws InterruptedException, which ends the current pass
     * without changing the state.
     */
    private AtomicBoolean quitting = new AtomicBoolean(false);

    /**
     * When true, a pass keeps rescheduling even when no sync or recipe box listener is set.
     */
    private AtomicBoolean keepAwake = new AtomicBoolean(false);

    /**
     * When true, the next logged-in pass fetches version info and user info before syncing data.
     * It is set again after a relogin, by markResyncNeeded and by resetState.
     */
    private boolean initialSyncPending = true;

    /**
     * Records whether the previous pass found neither a sync listener nor a recipe box listener;
     * sleeping needs two such passes in a row.
     */
    private Boolean lastHadNoListeners = false;

    /**
     * Key returned by the last getDataIndicators call and passed back on the next call. It is
     * cleared whenever any cached hash is unknown.
     */
    private String dataVersion = null;

    /**
     * A value of -1 marks the favorites as unknown and makes the next pass refetch them.
     * itemListsHash uses the same convention for item lists.
     */
    private int favoriteItemsHash = -1;

    private int itemListsHash = -1;

    /**
     * Limits crash reports for server errors to one until a pass reaches Connected from another
     * state.
     */
    private boolean offlineWarned = false;

    /**
     * Reset to null when a pass starts synchronizing, then set by whichever step fails.
     */
    private Exception lastError;

    /**
     * Recipe ids queued from any thread and sent to the server during the recipe step of a pass.
     */
    private ConcurrentLinkedQueue<Integer> pendingViews = new ConcurrentLinkedQueue<>();

    /**
     * Incremented at the end of every pass, whatever its outcome; waitForSynchronize watches it.
     */
    private AtomicInteger syncCount = new AtomicInteger(0);

    /**
     * When false, the next network failure triggers an immediate rerun. A fully successful pass
     * clears it again.
     */
    private boolean failureReported;

    private List items;

    /**
     * Only modified by runnables posted to the handler, so the list never changes while a pass is
     * iterating it.
     */
    private ArrayList<SyncPlugin> plugins = new ArrayList<>();

    private final ItemsSynchronizer itemStore;

    private final StoresSynchronizer storeCache;

    private final ActiveRecipesSynchronizer activeRecipeCache;

    /**
     * Shared handle for the single active cart plugin; null when no cart is held.
     */
    private RefCounted cartHandle;

    /**
     * Decides whether the recipe steps run and whether they count toward progress; syncFavorites
     * does the same for favorites.
     */
    private boolean syncRecipes = true;

    private boolean syncFavorites = true;

    /**
     * Null means the recipe box must be refetched. Otherwise it is compared with the server's
     * recipe box info on every pass.
     */
    private ServerModels.RecipeBoxInfo recipeBoxInfo;

    private final AppHost settings;

    /**
     * The thread is not started here, so getHandler returns null until start has created the
     * looper. resetState runs before the sub-synchronizers are built, and each of them receives
     * this object as its callback.
     */
    public Synchronizer(AppHost settings, ShoppingDatabase database, Server server, ElapsedClock elapsedClock, Context context, Executor executor, String userKey)
    {
        super("Synchronizer");
        this.settings = settings;
        this.database = database;
        this.server = server;
        this.tracker = elapsedClock;
        this.context = context;
        // As a daemon thread it does not keep the process alive on its own.
        setDaemon(true);
        resetState();
        itemStore = new ItemsSynchronizer(settings, this.tracker, this, userKey, executor);
        storeCache = new StoresSynchronizer(this.server, database, this, userKey, executor);
        activeRecipeCache = new ActiveRecipesSynchronizer(this.server, this, userKey, executor);
    }

    /**
     * One full synchronization pass. It ends by posting itself again, immediately or after 10
     * seconds, or by going to sleep.
     */
    private Runnable syncTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Compared at the end so that "Connection ok" and the offlineWarned reset only happen
            // on a transition into Connected.
            int initialState = state.get();
            // Set only by the first network failure in a row; the finally block then reposts at
            // once instead of after 10 seconds.
            boolean running = false;

            try
            {
                if (!server.isNetworkConnected())
                {
                    LOG.debug("Not synchronizing since there is no internet connection");

                    lastError = new Server.NetworkException("Connection failed");

                    markConnectionFailed();
                }
                else
                {
                    LOG.debug("Synchronizing");

                    // Listeners see Synchronizing before the first progress report.
                    state.set(SyncState.Synchronizing.ordinal());
                    lastError = null;

                    StatusListener listener = statusListener.get();
                    if (listener != null)
                    {
                        listener.onStateChanged(getSyncState());
                    }

                    // Counts the steps that will advance progress. For example, a pass that is
                    // already logged in, past its first run and syncing both favorites and recipes
                    // has 3 + 1 + 2 = 6 steps.
                    int nSteps = 3;
                    if (!server.isLoggedIn())
                    {
                        nSteps++; // Add extra step for login
                    }

                    if (initialSyncPending || !server.isLoggedIn())
                    {
                        nSteps++; // Fetch initial user information
                    }

                    if (syncFavorites)
                    {
                        nSteps++;
                    }

                    if (syncRecipes)
                    {
                        nSteps += 2;
                    }

                    // Integer division means progress does not reach exactly 100: with 6 steps the
                    // step is 16, and the pass ends at 96.
                    int step = 100 / nSteps;
                    int progress = 0;
                    reportProgress(progress);

                    // With neither a session nor credentials, tries credentials saved in
                    // preferences before attempting a relogin.
                    if (!server.isLoggedIn() && !server.hasCredentials())
                    {
                        LOG.info("The server does not have any login params, trying to load them from cache");
                        AccountHelper.loginFromPreferences(context, server);
                    }

                    if (!server.isLoggedIn())
                    {
                        if (server.hasCredentials())
                        {
                            try
                            {
                                // After a successful relogin the token is saved and
                                // initialSyncPending is set, so the user info is refetched in this
                                // same pass.
                                Server.LoginResult loginResult = server.relogin();

                                AccountHelper.saveAccessToken(context, loginResult.accessToken);

                                clearAccessToken();

                                initialSyncPending = true;
                            }
                            catch (Server.ServerException e)
                            {
                                LOG.error("Server exception while logging in");

                                lastError = e;

                                CrashReporter.getInstance().recordException(e);
                            }
                            catch (Server.LoginException exception)
                            {
                                lastError = exception;

                                LOG.debug("Login failed while synchronizing, notifying subscribers");

                                SyncListener loginListener = synchronizerListener.get();
                                if (loginListener != null)
                                {
                                    loginListener.onError(exception.isUsernameIncorrect() ? SyncListener.SyncError.PasswordInvalid : SyncListener.SyncError.Unknown);
                                }
                            }
                        }

                        // Progress advances for the login step even when the login failed.
                        progress += step;
                        reportProgress(progress);
                    }

                    if (server.isLoggedIn())
                    {
                        if (initialSyncPending)
                        {
                            checkPaused();

                            try
                            {
                                // A failure to fetch version info is ignored, and the user
                                // properties are left unchanged.
                                ServerModels.VersionInfo versionInfo = server.getVersionInfo();
                                if (versionInfo.isUpgradeNecessary)
                                {
                                    LOG.warn("UPGRADE IS NECESSARY!");

                                    SyncListener syncListener = synchronizerListener.get();
                                    if (syncListener != null)
                                    {
                                        syncListener.onUpgradeNeeded();
                                    }

                                    server.clearSession();
                                }

                                settings.setUserProperties(versionInfo.configuration);
                            }
                            catch (Server.ServerException e)
                            {
                                LOG.info("Ignoring that we could not get the version info");
                            }

                            checkPaused();

                            // Errors from getMe are not caught here; the pass fails in an outer
                            // catch and initialSyncPending stays true, so the next pass repeats
                            // this block.
                            ServerModels.Me me = server.getMe();
                            AccountHelper.saveUserInfo(settings, me);

                            checkPaused();

                            settings.reset();
                            // Cleared only after version info, user info and the settings reset
                            // have all completed.
                            initialSyncPending = false;
                            progress += step;
                            reportProgress(progress);
                        }

                        // Local item changes, store deletions and active recipes are sent before
                        // the data indicators are fetched.
                        itemStore.flushChanges();

                        storeCache.flushDeletions();

                        activeRecipeCache.syncAll();

                        progress += step;
                        reportProgress(progress);

                        // Any unknown cache forces a null data version. For example, a first pass
                        // with recipes enabled and no recipeBoxInfo always sends null.
                        if (itemListsHash == -1 || favoriteItemsHash == -1
                                || syncRecipes && recipeBoxInfo == null)
                        {
                            dataVersion = null;
                        }

                        ResultHolder<String, ServerModels.DataIndicators> dataIndicators = server.getDataIndicators(dataVersion);
                        // When the indicators are null, the hash comparisons and the item, store
                        // and active-recipe refreshes below are all skipped.
                        if (dataIndicators != null)
                        {
                            // A mismatch marks the cache unknown to trigger a refetch. For
                            // example, cached 42 against server 57 becomes -1, and getItemLists
                            // runs below.
                            if (itemListsHash != dataIndicators.value.itemListsHash)
                            {
                                itemListsHash = -1;
                            }

                            if (favoriteItemsHash != dataIndicators.value.favoriteItemsHash)
                            {
                                favoriteItemsHash = -1;
                            }

                            // Only a known and different recipe box info is dropped; a null value
                            // is already due for refetching.
                            if (recipeBoxInfo != null && !recipeBoxInfo.equals(dataIndicators.value.recipeBoxInfo))
                            {
                                recipeBoxInfo = null;
                            }

                            dataVersion = dataIndicators.key;
                        }

                        progress += step;
                        reportProgress(progress);

                        checkPaused();

                        boolean fetchItems = false;
                        if (itemListsHash == -1)
                        {
                            ServerModels.ItemLists serverItems = server.getItemLists();
                            items = serverItems.list;
                            // The merge result decides whether the item lists listener is notified
                            // later in this pass.
                            fetchItems = database.mergeItemLists(items);

                            itemListsHash = serverItems.hash;

                            database.getItemLists();
                        }

                        // Each refresh is given its hash from the indicators, with a pause check
                        // before each one.
                        if (dataIndicators != null)
                        {
                            checkPaused();
                            itemStore.refreshItems(dataIndicators.value.itemsHash);

                            checkPaused();
                            storeCache.refresh(dataIndicators.value.storesHash);

                            checkPaused();
                            activeRecipeCache.refresh(dataIndicators.value.activeRecipesHash);
                        }

                        if (syncFavorites)
                        {
                            checkPaused();

                            if (favoriteItemsHash == -1)
                            {
                                ServerModels.FavoriteItems favoriteItems = server.getFavoriteItems();
                                database.replaceFavoriteItems(favoriteItems.list);
                                favoriteItemsHash = favoriteItems.hash;
                            }

                            progress += step;
                            reportProgress(progress);
                        }

                        if (syncRecipes)
                        {
                            checkPaused();

                            // Views are posted before the recipe box sync and before listeners are
                            // notified.
                            postRecipeViews();
                        }

                        if (fetchItems)
                        {
                            ItemListsListener listener2 = itemListsListener.get();
                            if (listener2 != null)
                            {
                                listener2.onItemListsChanged(database.getItemLists());
                            }
                        }

                        if (syncRecipes)
                        {
                            checkPaused();

                            // The progress value is passed by copy, so reports made inside
                            // syncRecipeBox do not change the local progress; this block adds one
                            // step here and another below.
                            Pair<Boolean, Boolean> result = syncRecipeBox(progress, step);
                            progress += step;

                            // result.second is true when a fetched recipe is present in the active
                            // recipe cache.
                            boolean addedOrRemoved = result.second;

                            checkPaused();

                            if (addedOrRemoved)
                            {
                                // Refreshes the active recipes with -1 as the hash because a
                                // recipe they contain was refetched.
                                activeRecipeCache.refresh(-1);
                            }

                            checkPaused();

                            // result.first is true when recipes were fetched or deleted.
                            if (result.first)
                            {
                                RecipeBoxListener recipeBoxListener2 = recipeBoxListener.get();
                                if (recipeBoxListener2 != null)
                                {
                                    recipeBoxListener2.onRecipeBoxChanged();
                                }
                            }

                            progress += step;
                            reportProgress(progress);
                        }

                        // A plugin that throws counts as Ok, so it neither loops forever nor stops
                        // the plugins after it. The pause check between More calls lets a quit
                        // interrupt a long plugin.
                        for (SyncPlugin plugin : plugins)
                        {
                            PluginResult result;
                            do
                            {
                                checkPaused();

                                try
                                {
                                    result = plugin.synchronize();
                                }
                                catch (Exception e)
                                {
                                    LOG.warnException(e, "Synchronize failed for plugin %s", plugin.getName());
                                    result = PluginResult.Ok;
                                }
                            }
                            while (result == PluginResult.More);
                        }

                        progress += step;
                        reportProgress(progress);

                        state.set(SyncState.Connected.ordinal());

                        if (initialState != SyncState.Connected.ordinal())
                        {
                            LOG.info("Connection ok");
                            offlineWarned = false;
                        }

                        failureReported = false;
                    }
                    else
                    {
                        LOG.debug("Not synchronizing since the user is not logged in. Trying again later.");
                        markConnectionFailed();
                    }
                }
            }
            catch (Server.NetworkException e)
            {
                // Network errors from any step end up here, including errors from the
                // sub-synchronizers and plugins that are not caught inside the try.
                LOG.warnException(e, "Synchronize failed");
                lastError = e;
                markConnectionFailed();

                // Only the first network failure in a row is retried immediately
                if (!failureReported)
                {
                    failureReported = true;
                    running = true;
                }
            }
            catch (Server.ServerException e)
            {
                LOG.errorException(e, "Server reported error; synchronize failed");

                // Server errors are reported to the crash reporter once per offline period.
                if (!offlineWarned)
                {
                    CrashReporter.getInstance().recordException(e);
                    offlineWarned = true;
                }

                lastError = e;
                markConnectionFailed();
            }
            catch (InterruptedException e)
            {
                // Raised by checkQuit during shutdown; lastError and the state are deliberately
                // left as they were.
                LOG.info("Caught interrupted exception, quitting");
            }
            catch (Exception e)
            {
                LOG.unexpected(e, "Caught unknown exception");
                lastError = e;
                markConnectionFailed();
            }
            finally
            {
                // Drops any other pending copy of this pass so that at most one remains scheduled
                // after the decision below.
                getHandler().removeCallbacks(this);
                // During shutdown nothing is rescheduled and no state change is announced.
                if (!quitting.get())
                {
                    if (running)
                    {
                        LOG.debug("Running again asap");
                        getHandler().post(this);
                    }
                    else
                    {
                        // Only the sync and recipe box listeners count; item list and status
                        // listeners do not keep the thread awake. Sleeping needs two runs in a row
                        // with neither set, and keepAwake false. Once Sleeping, nothing is posted
                        // until a setter or requestSync posts syncTaskTrigger.
                        boolean hasNoListeners = synchronizerListener.get() == null && recipeBoxListener.get() == null;
                        if (hasNoListeners && lastHadNoListeners && !keepAwake.get())
                        {
                            LOG.info("No listeners for at least two synchronize runs; sleeping now");

                            state.set(SyncState.Sleeping.ordinal());

                            // Leaving manual login off while sleeping; setServerActive turns it
                            // back on.
                            server.setManualLogin(false);
                        }
                        else
                        {
                            lastHadNoListeners = hasNoListeners;
                            // The next pass runs 10 seconds after this one finishes.
                            getHandler().postDelayed(this, 10000);
                        }
                    }

                    StatusListener listener = statusListener.get();
                    if (listener != null)
                    {
                        listener.onStateChanged(getSyncState());
                    }
                }

                // Counted even for interrupted or failed passes, so waitForSynchronize is not left
                // waiting.
                syncCount.incrementAndGet();
                LOG.debug("Finished synchronizing");
            }
        }

        // Always uploads local ratings first, but fetches the recipe box only when recipeBoxInfo
        // is null. It returns whether recipes were fetched or deleted, and whether any fetched
        // recipe is an active one. lastOffset is one progress step, spread evenly over the recipes
        // to fetch.
        private Pair<Boolean, Boolean> syncRecipeBox(int progress, int lastOffset) throws InterruptedException
        {
            boolean activeRecipeAffected = false;
            boolean removedFromServer = false;

            uploadLocalRatings();

            progress++;
            reportProgress(progress);

            List<ServerModels.RecipeInfo> recipesToFetch = new ArrayList<>();

            if (recipeBoxInfo == null)
            {
                ServerModels.RecipeBox recipeBox = server.getRecipeBox();

                HashSet<Integer> onServer = new HashSet<>();

                for (ServerModels.RecipeInfo recipeInfo : recipeBox.recipes)
                {
                    int recipeId = recipeInfo.id;
                    onServer.add(recipeId);

                    Cursor recipeCursor = database.getRecipeCursor(recipeInfo.id);
                    // An empty cursor means there is no local copy, so the recipe is fetched.
                    if (recipeCursor.isAfterLast())
                    {
                        recipesToFetch.add(recipeInfo);
                    }
                    else
                    {
                        // The stored updated_at value is read as milliseconds. isEqual compares
                        // instants, so differing time zones do not cause a refetch.
                        DateTime updatedAtUtc = new DateTime(recipeCursor.getLong(recipeCursor.getColumnIndexOrThrow("updated_at")));
                        if (!updatedAtUtc.isEqual(recipeInfo.updatedAt))
                        {
                            recipesToFetch.add(recipeInfo);
                        }
                    }

                    recipeCursor.close();
                }

                if (recipesToFetch.size() != 0)
                {
                    LOG.debug("Updating %d recipes", recipesToFetch.size());

                    float startProgress = (float) progress;

                    // For example, entering with progress 50 and a step of 16 gives 51 after the
                    // increment; with 8 recipes the step per recipe is 2.0, so it reports 53, 55
                    // and so on up to 67.
                    float stepPerRecipe = (float) lastOffset / (float) recipesToFetch.size();

                    for (ServerModels.RecipeInfo recipeInfo : recipesToFetch)
                    {
                        try
                        {
                            checkQuit();

                            ServerModels.Recipe recipe = server.getRecipe(recipeInfo.id);

                            Cursor recipeCursor = database.getRecipeCursor(recipeInfo.id);
                            if (recipeCursor.isAfterLast())
                            {
                                database.insertRecipe(recipe);
                            }
                            else
                            {
                                database.updateRecipe(recipe);
                            }
                            recipeCursor.close();
                        }
                        catch (Server.ServerException e)
                        {
                            // A client error skips only this recipe. Any other server error aborts
                            // the whole pass, leaving recipeBoxInfo null so the next pass tries
                            // again.
                            if (e.isClientError())
                            {
                                LOG.warn("Server exception (client error) when trying to fetch recipe from server");
                                CrashReporter.getInstance().recordException(e);
                            }
                            else
                            {
                                throw e;
                            }
                        }

                        // Evaluated even for a recipe skipped because of a client error.
                        activeRecipeAffected |= activeRecipeCache.containsRecipe(recipeInfo.id);

                        startProgress += stepPerRecipe;

                        int newProgress = (int)startProgress;
                        if (progress != newProgress)
                        {
                            reportProgress(newProgress);
                        }
                    }
                }

                // Deletes every local recipe that is missing from the server's full recipe list
                // built above.
                Cursor localRecipes = database.queryRecipes();
                while (localRecipes.moveToNext())
                {
                    int recipeId = localRecipes.getInt(localRecipes.getColumnIndexOrThrow("recipeid"));

                    if (!onServer.contains(recipeId))
                    {
                        LOG.info("Recipe " + recipeId + " was removed from the server");

                        database.deleteRecipe(recipeId);

                        removedFromServer = true;
                    }
                }

                localRecipes.close();

                // Stored only after every fetch and deletion has succeeded, which marks the box as
                // current.
                recipeBoxInfo = recipeBox.info;
            }

            return new Pair<>(recipesToFetch.size() != 0 || removedFromServer, activeRecipeAffected);
        }
    };

    /**
     * Sends each unsynced rating and cook time, then records it locally as synced. A client error
     * deletes that recipe locally. Any other error stops the loop and propagates; the remaining
     * rows stay unsynced for a later pass, and finally closes the cursor.
     */
    private void uploadLocalRatings()
    {
        Cursor cursor = database.queryUnsyncedRecipes();
        try
        {
            while (cursor.moveToNext())
            {
                final int recipeId = cursor.getInt(cursor.getColumnIndexOrThrow("recipeid"));
                final int rating = cursor.getInt(cursor.getColumnIndexOrThrow("rating_local"));
                final int seconds = cursor.getInt(cursor.getColumnIndexOrThrow("cooktime_local"));
                try
                {
                    LOG.info("Updating recipe %d on server", recipeId);
                    server.setRecipeCookedParams(recipeId, rating, seconds);
                    database.updateRecipeCookedParams(recipeId, rating, seconds);
                }
                catch (Server.ServerException exception)
                {
                    if (exception.isClientError())
                    {
                        LOG.warn("Server exception when trying to update/delete recipe from server, recipe is probably already deleted");
                        database.deleteRecipe(recipeId);
                    }
                    else
                    {
                        LOG.warn("Server exception when trying to update/delete recipe from server, rethrowing");
                        throw exception;
                    }
                }
            }
        }
        finally
        {
            cursor.close();
        }
    }

    // Runs a synchronization right away, dropping any run that is already scheduled
    private Runnable syncTaskTrigger = new Runnable()
    {
        @Override
        public void run()
        {
            getHandler().removeCallbacks(this);
            getHandler().removeCallbacks(syncTask);
            // Runs the pass inline on the handler thread, so the pass's own finally block does the
            // rescheduling.
            syncTask.run();
        }
    };

    /**
     * An id is removed only after it is posted or after a client error, so after any other failure
     * it stays at the head of the queue for the next pass.
     */
    private void postRecipeViews()
    {
        while (true)
        {
            Integer recipeId = pendingViews.peek();
            if (recipeId == null)
            {
                break;
            }

            try
            {
                server.registerRecipeView(recipeId);
                pendingViews.poll();
            }
            catch (Server.ServerException exception)
            {
                LOG.warnException(exception, "Server exception when trying to post recipe view %d", recipeId);

                if (exception.isClientError())
                {
                    pendingViews.poll();
                }
                else
                {
                    CrashReporter.getInstance().recordException(exception);
                    break;
                }
            }
        }
    }

    /**
     * Only records the access-token login type with analytics.
     */
    private void clearAccessToken()
    {
        Analytics.getInstance().setLoginType(Analytics.LoginType.AccessToken);
    }

    /**
     * Checks for quit before waiting and after each one-second sleep, so a shutdown also ends a
     * paused pass.
     */
    private void checkPaused() throws InterruptedException
    {
        checkQuit();

        while (paused.get())
        {
            LOG.debug("Paused...");
            Thread.sleep(1000);
            checkQuit();
        }
    }

    private void checkQuit() throws InterruptedException
    {
        if (quitting.get())
        {
            LOG.info("Detected that quit flag is set");
            throw new InterruptedException();
        }
    }

    /**
     * Listeners are notified only on the transition into Failed, not on repeated failures.
     */
    private void markConnectionFailed()
    {
        if (SyncState.values()[state.get()] != SyncState.Failed)
        {
            LOG.info("Connection failed");

            state.set(SyncState.Failed.ordinal());

            StatusListener listener = statusListener.get();
            if (listener != null)
            {
                listener.onStateChanged(getSyncState());
            }
        }
    }

    private void reportProgress(int progress)
    {
        StatusListener listener2 = statusListener.get();
        if (listener2 != null)
        {
            listener2.onProgress(progress);
        }
    }

    private void removePluginLocal(SyncPlugin plugin)
    {
        plugins.remove(plugin);
    }

    /**
     * Called when the shared cart handle is released. removePlugin posts the removal, so the
     * plugin leaves the list between passes.
     */
    private void clearCartHandle(CartApi cart)
    {
        this.cartHandle = null;
        removePlugin(cart);
    }

    private void addPluginLocal(SyncPlugin plugin)
    {
        plugins.add(plugin);
    }

    /**
     * Posted right after syncTaskTrigger by syncNow, so it reports the state that the triggered
     * pass left.
     */
    private void resolveState(SingleSubject result)
    {
        result.onSuccess(SyncState.values()[state.get()]);
    }

    /**
     * Maps the two known add-item exceptions to their own messages and ids; any other exception
     * gets the generic message.
     */
    private void notifyAddItemError(SyncListener listener, Exception exception)
    {
        if (exception instanceof Server.MaxItemsPerItemListException)
        {
            listener.showError(context.getString(R.string.add_item_failed_max_limit), exception, "add_item_failed_max_limit");
        }
        else if (exception instanceof Server.ItemTextTooLongException)
        {
            listener.showError(context.getString(R.string.add_item_failed_text_too_long), exception, "add_item_failed_text_too_long");
        }
        else
        {
            listener.showError(context.getString(R.string.add_item_failed), exception, "add_item_failed");
        }
    }

    /**
     * Setting this listener wakes a sleeping thread, but it does not count toward keeping the
     * thread awake.
     */
    public void setItemListsListener(ItemListsListener itemListsListener)
    {
        LOG.debug((itemListsListener == null ? "Removing" : "Setting") + " item lists listener");

        this.itemListsListener.set(itemListsListener);

        if (itemListsListener != null)
        {
            if (state.get() == SyncState.Sleeping.ordinal())
            {
                requestSync();
            }
        }
    }

    /**
     * This listener wakes a sleeping thread and also keeps it from sleeping.
     */
    public void setRecipeBoxListener(RecipeBoxListener recipeBoxListener)
    {
        LOG.debug((recipeBoxListener == null ? "Removing" : "Setting") + " recipe box listener");

        this.recipeBoxListener.set(recipeBoxListener);

        if (recipeBoxListener != null)
        {
            if (state.get() == SyncState.Sleeping.ordinal())
            {
                requestSync();
            }
        }
    }

    public void setServerActive()
    {
        server.setManualLogin(true);
    }

    public void setStatusListener(StatusListener statusListener)
    {
        LOG.debug((statusListener == null ? "Removing" : "Setting") + " status listener");
        this.statusListener.set(statusListener);
    }

    /**
     * The old subscription is disposed first so that errors stop reaching the replaced listener.
     * The new lambda captures the new listener rather than reading the atomic reference.
     */
    public void setSynchronizerListener(SyncListener synchronizerListener)
    {
        LOG.debug((synchronizerListener == null ? "Removing" : "Setting") + " synchronizer listener");

        if (subscription != null)
        {
            subscription.dispose();
            subscription = null;
        }

        this.synchronizerListener.set(synchronizerListener);

        if (synchronizerListener != null)
        {
            subscription = itemStore.getErrorReporter()
                .subscribe(addItemException ->
                {
                    notifyAddItemError(synchronizerListener, (Exception) addItemException);
                });
        }

        if (synchronizerListener != null)
        {
            if (state.get() == SyncState.Sleeping.ordinal())
            {
                requestSync();
            }
        }
    }

    public void resetFavoritesHash()
    {
        favoriteItemsHash = -1;
    }

    public void unpause()
    {
        LOG.debug("Unpausing");
        paused.set(false);
    }

    /**
     * Blocks the calling thread, polling every 300 ms, until the server is logged in or the state
     * is Failed, and wakes the sync thread when it is Sleeping or NotStarted. Calling it on the
     * sync thread would block the very passes it waits for.
     */
    public void waitForLogin()
    {
        try
        {
            while (true)
            {
                SyncState state = getSyncState();
                if (getServer().isLoggedIn() || state == SyncState.Failed)
                {
                    break;
                }

                if (state == SyncState.Sleeping || state == SyncState.NotStarted)
                {
                    requestSync();
                }

                LOG.debug("Waiting for login...");
                Thread.sleep(300);
            }
        }
        catch (InterruptedException ignored)
        {
            LOG.debug("Wait for login interrupted");
        }
    }

    @Override
    public void addPlugin(SyncPlugin plugin)
    {
        // Posted so that the list only changes on the sync thread between passes; removePlugin
        // works the same way.
        getHandler().post(() -> addPluginLocal(plugin));
    }

    @Override
    public void requestSync()
    {
        // Before the thread has started there is no handler, and the request is dropped.
        if (getHandler() != null)
        {
            getHandler().post(syncTaskTrigger);
        }
    }

    @Override
    public void removePlugin(SyncPlugin plugin)
    {
        getHandler().post(() -> removePluginLocal(plugin));
    }

    /**
     * Makes every cache unknown and clears the quit and pause flags, so the next pass starts with
     * login info and full refetches.
     */
    public void resetState()
    {
        LOG.info("Resetting");
        this.dataVersion = null;
        this.favoriteItemsHash = -1;
        this.itemListsHash = -1;
        this.offlineWarned = false;
        this.items = null;
        this.recipeBoxInfo = null;
        this.lastHadNoListeners = Boolean.FALSE;
        this.quitting.set(false);
        this.initialSyncPending = true;
        this.paused.set(false);
    }

    public ActiveRecipesSynchronizer getActiveRecipeCache()
    {
        return this.activeRecipeCache;
    }

    public Exception getLastError()
    {
        return lastError;
    }

    public Handler getHandler()
    {
        // Returns null until the looper exists; after that it keeps returning the same handler.
        if (this.handler == null && getLooper() != null)
        {
            this.handler = new Handler(getLooper());
        }
        return this.handler;
    }

    public ItemsSynchronizer getItemStore()
    {
        return this.itemStore;
    }

    public Server getServer()
    {
        return server;
    }

    public RefCounted acquireCart(int listId, String retailerId, String postalCode, String countryCode, Integer storeId)
    {
        // All callers share one RefCounted; each call acquires it. On release clearCartHandle
        // clears the field and removes the plugin.
        if (cartHandle == null)
        {
            // The arguments are used only when no cart is held; later calls get the existing cart
            // even if they pass a different list or store.
            CartApi cart = new CartApi(server, listId, retailerId, postalCode, countryCode, storeId, this);
            addPlugin(cart);
            this.cartHandle = new RefCounted(cart, released -> clearCartHandle((CartApi) released));
            // Wakes the thread so the new cart plugin runs without waiting for the 10-second
            // cycle.
            requestSync();
        }
        // Each caller must release the handle once; the last release triggers clearCartHandle.
        cartHandle.retain();
        return cartHandle;
    }

    public SyncState getSyncState()
    {
        return SyncState.values()[state.get()];
    }

    public StoresSynchronizer getStoreCache()
    {
        return this.storeCache;
    }

    public void markResyncNeeded()
    {
        // Makes the next logged-in pass fetch version and user info again.
        initialSyncPending = true;
    }

    public void pause()
    {
        LOG.debug("Pausing");
        paused.set(true);
    }

    public void addPendingView(int recipeId)
    {
        pendingViews.add(recipeId);
    }

    /**
     * Removes queued work and sets the quit flag, so a pass already running stops at its next quit
     * or pause check. The cleanup is posted behind that pass, so it only runs after the pass has
     * ended.
     */
    public void shutdown(Runnable completion)
    {
        getHandler().removeCallbacks(this);
        getHandler().removeCallbacks(syncTask);
        getHandler().removeCallbacks(syncTaskTrigger);

        quitting.set(true);

        getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Clears quitting again, so a later requestSync starts syncing anew.
                resetState();
                itemStore.clearItems();
                storeCache.reset();
                activeRecipeCache.reset();
                settings.setUserProperties(null);
                // The completion runs on the sync thread after all caches have been reset.
                completion.run();
            }
        });
    }

    public void waitForSynchronize()
    {
        // Reading the count before the request means the wait ends when the next pass after this
        // point finishes. It also ends at once if the state is already Failed.
        int syncCountAtStart = syncCount.get();
        requestSync();

        try
        {
            while (syncCountAtStart == syncCount.get() && getSyncState() != SyncState.Failed)
            {
                LOG.debug("Waiting for synchronize...");
                Thread.sleep(300);
            }
        }
        catch (InterruptedException ignored)
        {
            LOG.debug("Wait for synchronize interrupted");
        }
    }

    /**
     * Both runnables go to the same handler in order, so the Single emits the SyncState left by
     * the triggered pass.
     */
    public Single syncNow()
    {
        SingleSubject result = SingleSubject.create();

        getHandler().post(syncTaskTrigger);

        getHandler().post(()
            ->
        {
            resolveState(result);
        });

        return result;
    }
}
