/*
 * Declares a closeable SQL handle. Queries take an e_2, such as a_2, and return an Android Cursor,
 * optionally cancellable. compileStatement yields a bindable f_2, and execSQL runs SQL with or
 * without bind arguments.
 */
package v0;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;
import java.util.List;

public interface b_2 extends Closeable {

    Cursor query(final e_2 query);

    Cursor query(final e_2 query, final CancellationSignal cancellationSignal);

    Cursor D(final String sql);

    f_2 compileStatement(final String sql);

    void E();

    void e();

    boolean N();

    void y();

    void execSQL(final String sql);

    void execSQL(final String sql, final Object[] bindArgs);

    boolean isOpen();

    String getPath();

    List getAttachedDbs();
}
