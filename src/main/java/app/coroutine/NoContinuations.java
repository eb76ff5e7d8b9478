package app.coroutine;

public abstract class NoContinuations {
    /**
     * Shared zero-length array, so callers needing no entries need not allocate one.
     */
    public static final z7.d_2[] EMPTY = new z7.d_2[0];
}
