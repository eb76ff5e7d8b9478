/*
 * Pairs a server store model with a local flag marking it as awaiting deletion.
 */
package se.melroro.common.backend.stores;

import androidx.annotation.Keep;

import se.melroro.common.backend.ServerModels;

@Keep
public class Store {
    ServerModels.Store store;
    boolean isDeleted;

    public Store(ServerModels.Store store) {
        this.store = store;
    }
}
