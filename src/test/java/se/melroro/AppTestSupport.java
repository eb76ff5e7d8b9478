package se.melroro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import se.melroro.common.backend.BackendHosts;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.AccountHelper;

import standin.BackendServer;

/**
 * Shared by the Robolectric tests that run the program: the stand-in backend, a logged-in
 * session, and waiting for background work while the main looper runs.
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
        // As the login screens do: the first sync with the new session fetches the lists.
        app.getSynchronizer().waitForSynchronize();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
