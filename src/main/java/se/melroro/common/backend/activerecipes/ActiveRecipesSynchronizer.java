/*
 * Keeps the device's list of active recipes and reconciles it with the server. The list starts
 * empty, is filled from storage by load on the executor, and is replaced whole by refresh or
 * reset. Each change happens under lock, is written to storage once loaded is set, and then emits
 * the entries that are neither deleted nor cooked to the subject. Local edits only set fields and
 * ask the listener for a sync. syncAll later pushes pending edits to the server one recipe at a
 * time, dropping deleted and cooked entries once pushed.
 */
package se.melroro.common.backend.activerecipes;

import io.reactivex.rxjava3.core.Observable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.SyncCallback;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

public class ActiveRecipesSynchronizer {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.ActiveRecipesSynchronizer");
    private final Object lock = new Object();
    private final Server server;
    private final SyncCallback listener;
    private final Subject subject;
    private final ActiveRecipesStorage storage;
    /**
     * Hash of the last server list applied; volatile because refresh reads it outside the lock,
     * and -1 makes the next refresh fetch regardless.
     */
    private volatile int lastHash;
    /**
     * Never changed in place, only replaced by a new list, so readers without the lock such as
     * containsRecipe and findById iterate a stable list.
     */
    private List<ActiveRecipe> recipes = new ArrayList<>();
    /**
     * Until this is set, saveAndEmit does not write storage, so the empty starting list cannot
     * overwrite the file before load has read it.
     */
    private boolean loaded;

    public ActiveRecipesSynchronizer(Server server, SyncCallback listener, String homePath, Executor executor) {
        this.server = server;
        this.listener = listener;

        this.storage = new ActiveRecipesStorage(homePath, executor);

        subject = BehaviorSubject.create();

        // Loading is asynchronous: the constructor returns with an empty list, and subscribers get
        // their first value from whichever of load, refresh or reset emits first.
        executor.execute(() -> load());
    }

    private void emit() {
        LOG.info("Emitting");
        // Deleted and cooked entries stay in recipes until syncAll has pushed them, but they are
        // hidden from subscribers here.
        List result = recipes.stream().filter(x -> isActive(x)).collect(Collectors.toList());
        subject.onNext(result);

    }

    private void saveAndEmit() {
        if (loaded) {
            storage.saveData(recipes);
        }
        emit();
    }

    private void load() {
        synchronized (lock) {
            // A refresh or reset that ran first has already replaced the list.
            if (!loaded) {
                loaded = true;
                try {
                    recipes = storage.readRecipes();
                } catch (IOException e) {
                    recipes = new ArrayList<>();
                }
            }

            emit();
        }
    }

    public Observable<List<ActiveRecipe>> getObservable() {
        return subject;
    }

    public boolean containsRecipe(int recipeId) {
        return recipes.stream().anyMatch(x -> hasRecipeId(recipeId, x));
    }

    public void purchaseRecipe(int activeRecipeId) {
        updateById(activeRecipeId, x -> markPurchased((ActiveRecipe) x));
    }

    private static void markPurchased(ActiveRecipe recipe) {
        recipe.isPurchased = true;
    }

    public void reset() {
        synchronized (lock) {
            // First reset hash, then update. This will ensure a new refresh call will refresh data
            lastHash = -1;

            recipes = new ArrayList<>();
            loaded = true;

            emit();

            // Storage is cleared after emitting and still under the lock, so no save can land
            // between the two.
            storage.clearData();
        }
    }

    /**
     * Deletions go first, so recipes about to be deleted are dropped before their occasion or
     * purchase changes would be pushed. A server error other than a client error propagates out of
     * its step and skips the remaining steps.
     */
    public void syncAll() {
        syncDeleted();
        syncOccasions();
        syncCooked();
        syncPurchases();
    }

    public void changeOccasion(int activeRecipeId, String occasion) {
        updateById(activeRecipeId, x -> setOccasion(occasion, (ActiveRecipe) x));
    }

    private static void setOccasion(String occasion, ActiveRecipe x) {
        x.occasion = occasion;
    }

    public Optional<ActiveRecipe> findById(int activeRecipeId) {
        return recipes.stream().filter(x -> matchesId(activeRecipeId, x)).findFirst();
    }

    private static boolean matchesId(int activeRecipeId, ActiveRecipe x) {
        return x.activeRecipe.id == activeRecipeId;
    }

    /**
     * Maps a recipe id to the id of the first active recipe built from it, including entries
     * marked deleted or cooked.
     */
    public Optional<Integer> findRecipeId(int recipeId) {
        return recipes.stream().filter(x -> matchesRecipeId(recipeId, x)).map(x -> idOf(x)).findFirst();
    }

    private static boolean matchesRecipeId(int recipeId, ActiveRecipe x) {
        return x.activeRecipe.recipeId == recipeId;
    }

    private static Integer idOf(ActiveRecipe x) {
        return Integer.valueOf(x.activeRecipe.id);
    }

    /**
     * With lastHash 42, refresh(42) does nothing, while refresh(7) or refresh(-1) fetches. The
     * server call runs outside the lock, and the fetched list then replaces every local entry,
     * including edits not yet pushed.
     */
    public void refresh(int clientHash) {
        if (clientHash == -1 || clientHash != lastHash) {
            ServerModels.ActiveRecipes activeRecipes = server.getActiveRecipes();
            synchronized (lock) {
                lastHash = activeRecipes.hash;
                loaded = true;
                recipes = activeRecipes.list.stream().map(ActiveRecipe::new).collect(Collectors.toList());
                saveAndEmit();
            }
        }
    }

    public void cookRecipe(int activeRecipeId) {
        updateById(activeRecipeId, x -> markCooked((ActiveRecipe) x));
    }

    private static void markCooked(ActiveRecipe recipe) {
        recipe.isCooked = true;
    }

    public void deleteRecipe(int activeRecipeId) {
        updateById(activeRecipeId, x -> markDeleted((ActiveRecipe) x));
    }

    private static void markDeleted(ActiveRecipe recipe) {
        recipe.isDeleted = true;
    }

    public void removeRecipe(int activeRecipeId) {
        synchronized (lock) {
            recipes = mapRecipes(x -> dropRecipeById(activeRecipeId, x));
            saveAndEmit();
        }
    }

    private static ActiveRecipe dropRecipeById(int activeRecipeId, ActiveRecipe x) {
        if (x.activeRecipe.id == activeRecipeId) {
            return null;
        } else {
            return x;
        }
    }

    private static boolean isActive(ActiveRecipe active) {
        return !active.isDeleted && !active.isCooked;
    }

    private static boolean hasRecipeId(int recipeId, ActiveRecipe x) {
        return x.activeRecipe.recipeId == recipeId;
    }

    /**
     * The updater mutates the result of convertRecipe, and that result takes the matching entry's
     * place in the new list.
     */
    private ActiveRecipe applyUpdate(int activeRecipeId, Releaser updater, ActiveRecipe x) {
        if (x.activeRecipe.id == activeRecipeId) {
            ActiveRecipe converted = storage.convertRecipe(x);
            updater.releaseValue(converted);
            return converted;
        } else {
            return x;
        }
    }

    /**
     * An id with no match still rebuilds, saves and emits the list and requests a sync;
     * requestSync is called after leaving the lock.
     */
    private void updateById(int activeRecipeId, Releaser updater) {
        synchronized (lock) {
            recipes = mapRecipes(x -> applyUpdate(activeRecipeId, updater, x));
            saveAndEmit();
        }

        listener.requestSync();
    }

    /**
     * found starts as discardAfterPush. When it is true, the entry is pushed as it is and removed
     * afterwards. When it is false, the updater works on the result of convertRecipe, which then
     * replaces the entry.
     */
    private void pushUpdate(boolean alreadyConverted, Releaser updater, ActiveRecipe x) {
        final AtomicBoolean found = new AtomicBoolean(alreadyConverted);
        ActiveRecipe converted = alreadyConverted ? x :  storage.convertRecipe(x);

        try {
            // MUST be done outside lock because this can throw server exceptions
            updater.releaseValue(converted);
        } catch (Server.ServerException e) {
            // A non-client error leaves the list untouched, so the entry is still pending for a
            // later syncAll.
            if (e.isClientError()) {
                // We swallow this error, but log it
                LOG.warn("Server exception (client error) when trying to update/delete active recipe from server, active recipe is probably already deleted");

                // Whatever state this recipe is in on the server, we are done with it
                found.set(true);
            } else {
                // Any other error is rethrown
                throw e;
            }
        }

        synchronized (lock) {
            // Entries are matched by identity, so if a refresh, reset or edit replaced the entry
            // while the server call ran, no element equals x and the result is not applied.
            recipes = mapRecipes(y -> chooseReplacement(x, found, converted, y));
            saveAndEmit();
        }
    }

    private static ActiveRecipe chooseReplacement(ActiveRecipe x, AtomicBoolean found, ActiveRecipe converted, ActiveRecipe y) {
        if (x == y) {
            if (found.get()) {
                // Update has resulted in the active recipe being deleted
                return null;
            } else {
                return converted;
            }
        } else {
            return y;
        }
    }

    private void syncDeleted() {
        processPending(x -> isDeleted(x), true, x -> sendDeleted((ActiveRecipe) x));
    }

    private static boolean isDeleted(ActiveRecipe x) {
        return x.isDeleted;
    }

    private void sendDeleted(ActiveRecipe x) {
        server.deleteActiveRecipe(x.activeRecipe.id);

        // We don't do anything else. The local copy is dropped from the list afterwards
    }

    private void syncOccasions() {
        processPending(x -> hasOccasionChanged(x), false, x -> sendOccasion((ActiveRecipe) x));
    }

    private static boolean hasOccasionChanged(ActiveRecipe x) {
        return !Objects.equals(x.occasion, x.activeRecipe.occasion);
    }

    private void sendOccasion(ActiveRecipe x) {
        server.setActiveRecipeOccasion(x.activeRecipe.id, x.occasion);

        // Copying the pushed occasion into the server record makes hasOccasionChanged false, so
        // processPending moves on to the next entry.
        x.activeRecipe.occasion = x.occasion;
    }

    private void syncCooked() {
        processPending(x -> isCooked(x), true, x -> sendCooked((ActiveRecipe) x));
    }

    private static boolean isCooked(ActiveRecipe x) {
        return x.isCooked;
    }

    private void sendCooked(ActiveRecipe x) {
        server.markActiveRecipeCooked(x.activeRecipe.id);

        // We don't do anything else. The local copy is dropped from the list afterwards
    }

    private void syncPurchases() {
        processPending(x -> hasPurchaseChanged(x), false, x -> sendPurchased((ActiveRecipe) x));
    }

    private static boolean hasPurchaseChanged(ActiveRecipe x) {
        return x.isPurchased != x.activeRecipe.isPurchased;
    }

    private void sendPurchased(ActiveRecipe x) {
        server.markActiveRecipePurchased(x.activeRecipe.id);
        // Setting the server record's flag makes hasPurchaseChanged false for an entry purchased
        // locally, which ends its pending state.
        x.activeRecipe.isPurchased = true;
    }

    // Pushes matching recipes one at a time until none match any more
    private void processPending(Predicate<ActiveRecipe> condition,
                                boolean discardAfterPush,
                                Releaser updater) {
        // Each pass rescans from the start under the lock and pushes outside it. With deleted
        // entries A and B, pass one pushes and drops A, pass two does B, and pass three finds none
        // and returns.
        boolean hasChanged;

        do {
            Optional<ActiveRecipe> any;

            synchronized (lock) {
                any = recipes.stream().filter(condition).findFirst();
            }

            hasChanged = any.isPresent();

            any.ifPresent(x -> pushUpdate(discardAfterPush, updater, x));
        } while (hasChanged);
    }

    /**
     * A null from f drops that element; callers hold the lock and assign the returned list to
     * recipes.
     */
    private List<ActiveRecipe> mapRecipes(Function<ActiveRecipe, ActiveRecipe> f) {
        List output = new ArrayList(recipes.size());

        for (ActiveRecipe x : recipes) {
            ActiveRecipe converted = f.apply(x);

            if (converted != null) {
                output.add(converted);
            }
        }

        return output;
    }
}
