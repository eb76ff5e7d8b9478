/*
 * Contract between shared code and the app shell: it hands out the application context, executor,
 * server, session, configuration and stores stream, and receives account changes such as admin,
 * premium, username, logout and reset.
 */
package se.melroro.common.misc;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;

import java.util.Map;

import se.melroro.common.backend.Configuration;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;

public interface AppHost {
    Context getApplicationContext();

    Synchronizer getExecutor();

    Server getServer();
    ShoppingDatabase getSession();

    Observable getStoresObservable();
    void setAdmin(boolean isAdmin);

    void setPremium(boolean premium);
    boolean isPremium();

    void setUsername(String username);
    void onLogout();
    void reset();

    Configuration getConfiguration();

    void setUserProperties(Map<String, String> userProperties);
}
