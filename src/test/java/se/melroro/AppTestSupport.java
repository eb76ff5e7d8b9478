package se.melroro;

import se.melroro.common.backend.BackendHosts;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.AccountHelper;

import standin.BackendServer;

/**
 * Shared by the Robolectric tests that run the program: the stand-in backend and a logged-in
 * session.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the stand-in backend and points the app at it; call before the app starts. */
    public static BackendServer startBackend() {
        BackendServer server = BackendServer.start();
        System.setProperty("melroro.apiUrl", server.baseUrl());
        BackendHosts.apiUrl = server.baseUrl();
        return server;
    }

    /** Creates an anonymous account on the backend and stores its token, as the welcome screen's "later" does. */
    public static void logInAnonymously(MelroroApp app) {
        Server.AnonymousLoginResult result = app.getServer().createAnonymousAccount();
        AccountHelper.saveAccessToken(app, result.accessToken);
        // As the login screens do: the first sync with the new session fetches the account's
        // (unpaid) state, then the lists. A sync that started before the login may end first, so
        // the wait is for the lists; a test's own setPremium then comes after that sync.
        UiTestSupport.waitFor(() -> {
            app.getSynchronizer().waitForSynchronize();
            return app.getDatabase().getDefaultListServerId() != 0;
        });
    }
}
