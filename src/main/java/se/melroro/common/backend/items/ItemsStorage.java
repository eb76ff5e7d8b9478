/*
 * Persists items in an items.json file under the given directory, using the FileStorage base
 * class; the base class also receives the constant 1, the executor and a StorageFileData<Items>
 * type token.
 */
package se.melroro.common.backend.items;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.StorageFileData;
import se.melroro.common.backend.items.datamodels.Item;
import se.melroro.common.backend.items.datamodels.Items;

public class ItemsStorage extends FileStorage {

    /**
     * Gson type token for a single Item, passed to convertData so findItem gets back an Item
     * rather than a generic map.
     */
    private final Type itemType = new TypeToken<Item>() { }.getType();

    public ItemsStorage(String path, Executor executor) {
        // The StorageFileData<Items> token makes readData's data field hold an Items object, which
        // is why getItems can cast it directly.
        super(path + "/items.json", 1, new TypeToken<StorageFileData<Items>>() { }.getType(), executor);
    }

    public Item findItem(Item item) {
        return (Item) convertData(item, itemType);
    }

    public Items getItems() throws IOException {
        return (Items) readData().data;
    }

}
