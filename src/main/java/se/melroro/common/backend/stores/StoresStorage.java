/*
 * Keeps the list of stores in a stores.json file under the given directory by way of the
 * FileStorage base, which also reshapes a single Store through convertData.
 */
package se.melroro.common.backend.stores;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.StorageFileData;

public class StoresStorage extends FileStorage<List<Store>> {
    private Type storeType = new TypeToken<Store>() {}.getType();

    public StoresStorage(String path, Executor executor) {
        super(path + "/stores.json", 1, new TypeToken<StorageFileData<List<Store>>>() {}.getType(), executor);
    }

    public Store saveStore(Store store) {
        return (Store) convertData(store, storeType);
    }

    /**
     * Unwraps the stored file record to its list; read failures reach the caller as IOException.
     */
    public List<Store> getStores() throws IOException {
        return readData().data;
    }
}
