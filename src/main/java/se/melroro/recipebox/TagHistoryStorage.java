/*
 * File storage for the tag history in tag_history.json under the given directory. getTags reads
 * the file and returns the stored string list, passing on any IOException from the read.
 */
package se.melroro.recipebox;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.StorageFileData;

public class TagHistoryStorage extends FileStorage {

    private Type listType = new TypeToken<StorageFileData<List<String>>>() {}.getType();

    public TagHistoryStorage(String path, Executor executor) {
        super(path + "/tag_history.json", 1, new TypeToken<StorageFileData<List<String>>>() {}.getType(), executor);
    }

    public List getTags() throws IOException {
        return (List) readData().data;
    }
}
