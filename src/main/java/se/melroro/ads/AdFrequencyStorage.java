/*
 * Reads and writes ad frequency records in adfrequency.json inside the given folder through
 * FileStorage, passing along the given executor. getData unwraps the stored envelope and can throw
 * IOException from the read.
 */
package se.melroro.ads;

import com.google.gson.reflect.TypeToken;

import java.util.concurrent.Executor;

import se.melroro.common.backend.FileStorage;
import se.melroro.common.backend.StorageFileData;

public class AdFrequencyStorage extends FileStorage {
    public AdFrequencyStorage(String folder, Executor executor) {
        super(
                folder + "/adfrequency.json",
                1,
                new TypeToken<StorageFileData<AdFrequencyData>>() {}.getType(),
                executor
        );
    }

    public AdFrequencyData getData() throws java.io.IOException {
        return (AdFrequencyData) readData().data;
    }
}
