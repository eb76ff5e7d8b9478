/*
 * Wraps the value in a StorageFileData stamped with the version given at construction and converts
 * it through the shared Gson, and a read rejects any file of another version. Locking on the File
 * object keeps reads, writes and deletes of one instance from overlapping. Saves and clears are
 * queued on the executor, so a read made just after saveData or clearData may still see the older
 * file.
 */
package se.melroro.common.backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Logging;

/**
 * Keeps one value as a JSON file, in the app's JSON form (JsonSerializer). Reads are synchronous;
 * a save is written on the executor, from the JSON taken when saveData was called.
 */
public class FileStorage<T> {
    private static final Logging.Logger log = new Logging.Logger("Melroro.FileStorage");

    private final File file;
    private final int version;
    private final Type fileType;
    private final Executor executor;

    public FileStorage(String filePath, int version, Type fileType, Executor executor) {
        this.file = new File(filePath);
        this.version = version;
        this.fileType = fileType;
        this.executor = executor;
    }

    /**
     * Throws IOException when the file is missing, unreadable or of another version.
     */
    public StorageFileData<T> readData() throws IOException {
        synchronized (file) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                StorageFileData<T> stored = JsonSerializer.getInstance().getGson().fromJson(reader, fileType);
                // Gson returns null for an empty file; both that and a version mismatch surface as
                // IOException, so callers treat an old-format file like a missing one.
                if (stored == null || stored.version != version) {
                    throw new IOException("No data of version " + version + " in " + file);
                }
                return stored;
            } catch (RuntimeException e) {
                throw new IOException("Can't read " + file, e);
            }
        }
    }

    public void saveData(T data) {
        StorageFileData<T> stored = new StorageFileData<>();
        stored.version = version;
        stored.data = data;
        String json = JsonSerializer.getInstance().getGson().toJson(stored, fileType);
        executor.execute(() -> write(json));
    }

    private void write(String json) {
        synchronized (file) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // Writing to a sibling .tmp file and then renaming it means a failed write leaves the
            // previous file untouched rather than truncated.
            File temp = new File(file.getPath() + ".tmp");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
                writer.write(json);
            } catch (IOException e) {
                log.error(e, "Failed to write %s", temp);
                return;
            }
            if (!temp.renameTo(file)) {
                log.error("Failed to replace %s", file);
            }
        }
    }

    public void clearData() {
        executor.execute(() -> {
            synchronized (file) {
                file.delete();
            }
        });
    }

    /**
     * A deep copy of the value, through its JSON.
     */
    public Object convertData(Object value, Type type) {
        return JsonSerializer.getInstance().convert(value, type);
    }
}
