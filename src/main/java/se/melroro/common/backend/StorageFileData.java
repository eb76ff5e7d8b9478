package se.melroro.common.backend;

/**
 * What a FileStorage file holds: the data and the version of the file format it was saved with.
 */
public class StorageFileData<T> {
    public int version;
    public T data;
}
