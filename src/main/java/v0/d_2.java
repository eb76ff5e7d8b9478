/*
 * Declares the typed bind calls that a_2 makes with 1-based positions, one per argument.
 */
package v0;

import java.io.Closeable;

public interface d_2 extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, final String value);

    void bindBlob(int index, final byte[] value);
}
