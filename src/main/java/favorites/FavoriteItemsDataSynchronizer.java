package favorites;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.melroro.common.backend.ResultHolder;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Logging;

//
// Implementation notes:
//
// A synchronizer plugin for the favourites screen, like StoreSortSynchronizer: the user's changes
// are applied to the local copy at once and published, then posted to the server on the next
// synchronize, which also fetches the server's data. All fields are read and written under @lock.
//

public class FavoriteItemsDataSynchronizer implements Synchronizer.SyncPlugin {

    private static final Logging.Logger log = new Logging.Logger("Melroro.FavoriteItemsDataSynchronizer");

    private final Server server;
    private final Synchronizer synchronizer;
    private final BehaviorSubject<FavoriteSyncData> store = BehaviorSubject.create();

    private final Object lock = new Object();
    private List<String> manualTexts;
    private List<ServerModels.AutomaticFavorite> automaticFavorites;
    /**
     * True while the manual texts changed here have not been posted yet.
     */
    private boolean manualTextsChanged;
    /**
     * Hide flags set here and not posted yet, by item text.
     */
    private final Map<String, Boolean> pendingHidden = new LinkedHashMap<>();
    private String etag;

    public FavoriteItemsDataSynchronizer(Server server, Synchronizer synchronizer) {
        this.server = server;
        this.synchronizer = synchronizer;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Synchronizer.PluginResult synchronize() {
        List<String> texts = null;
        Map<String, Boolean> hidden;

        synchronized (lock) {
            if (manualTextsChanged) {
                texts = new ArrayList<>(manualTexts);
            }
            hidden = new LinkedHashMap<>(pendingHidden);
        }

        //
        // Post the changes to the server
        //
        if (texts != null) {
            try {
                server.setManualFavoriteTexts(texts);
            } catch (Server.ServerException e) {
                // A client error means the server will never take these texts, so they are
                // dropped and the server's list is shown again; other failures retry later.
                if (!e.isClientError()) {
                    throw e;
                }
                log.error(e, "Manual favorites were not accepted by the server");
                synchronized (lock) {
                    // Fetch the server's list in full, since the stored etag may match it.
                    etag = null;
                }
            }
            synchronized (lock) {
                // A newer change made while posting is posted on the next run.
                if (texts.equals(manualTexts)) {
                    manualTextsChanged = false;
                }
            }
        }

        for (Map.Entry<String, Boolean> entry : hidden.entrySet()) {
            try {
                server.hideAutomaticFavorite(entry.getKey(), entry.getValue());
            } catch (Server.ServerException e) {
                if (!e.isClientError()) {
                    throw e;
                }
                log.error(e, "Hiding automatic favorite %s was not accepted by the server", entry.getKey());
            }
            synchronized (lock) {
                if (entry.getValue().equals(pendingHidden.get(entry.getKey()))) {
                    pendingHidden.remove(entry.getKey());
                }
            }
        }

        //
        // Fetch the latest data; null means nothing changed since the stored etag
        //
        ResultHolder<String, ServerModels.ManualFavoriteData> result = server.getManualFavoriteData(etag);

        synchronized (lock) {
            if (result != null) {
                etag = result.key;
                if (!manualTextsChanged) {
                    manualTexts = result.value.manualFavoriteTexts != null ? new ArrayList<>(result.value.manualFavoriteTexts) : new ArrayList<>();
                }
                automaticFavorites = result.value.automaticFavorites != null ? result.value.automaticFavorites : new ArrayList<>();
            }
            publish();
        }

        return Synchronizer.PluginResult.Ok;
    }

    /**
     * Emits FavoriteSyncData for each change, starting once the first fetch is done.
     */
    public Observable<FavoriteSyncData> getStore() {
        return store;
    }

    public void addManualFavorite(String text) {
        synchronized (lock) {
            if (manualTexts == null) {
                manualTexts = new ArrayList<>();
            }
            if (!manualTexts.contains(text)) {
                manualTexts.add(text);
            }
            changeManualTexts();
        }
        synchronizer.requestSync();
    }

    public void removeManualFavorite(String text) {
        synchronized (lock) {
            if (manualTexts != null && manualTexts.remove(text)) {
                changeManualTexts();
            }
        }
        synchronizer.requestSync();
    }

    /**
     * Moves a manual favourite by offset rows, down for a positive offset; the result stays within
     * the list.
     */
    public void moveManualFavorite(String text, int offset) {
        synchronized (lock) {
            int from = manualTexts != null ? manualTexts.indexOf(text) : -1;
            if (from == -1 || offset == 0) {
                return;
            }
            int to = Math.max(0, Math.min(manualTexts.size() - 1, from + offset));
            manualTexts.add(to, manualTexts.remove(from));
            changeManualTexts();
        }
        synchronizer.requestSync();
    }

    public void setAutomaticFavoriteHidden(String text, boolean hidden) {
        synchronized (lock) {
            pendingHidden.put(text, hidden);
            publish();
        }
        synchronizer.requestSync();
    }

    private void changeManualTexts() {
        manualTextsChanged = true;
        publish();
    }

    /**
     * Publishes the local copy, with hide flags not yet posted applied. Nothing is published before
     * the first fetch, since the automatic favourites are unknown until then.
     */
    private void publish() {
        if (automaticFavorites == null) {
            return;
        }
        List<FavoriteState> automatic = new ArrayList<>();
        for (ServerModels.AutomaticFavorite favorite : automaticFavorites) {
            Boolean pending = pendingHidden.get(favorite.text);
            automatic.add(new FavoriteState(favorite.text, pending != null ? pending : favorite.isHidden));
        }
        store.onNext(new FavoriteSyncData(new ArrayList<>(manualTexts != null ? manualTexts : new ArrayList<>()), automatic));
    }
}
