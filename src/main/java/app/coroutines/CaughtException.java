/*
 * Pairs a caught cause with a handled flag kept in a volatile int that changes only through an
 * atomic field updater, so marking works across threads.
 */
package app.coroutines;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.DebugStringsKt;

public class CaughtException {

    private static final AtomicIntegerFieldUpdater HANDLED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(CaughtException.class, "_handled");
    public final Throwable cause;
    private volatile int _handled;

    public final boolean isHandled() {
        return HANDLED_UPDATER.get(this) != 0;
    }

    public final boolean markHandled() {
        // Only the first caller succeeds; later calls see 1 and return false.
        return HANDLED_UPDATER.compareAndSet(this, 0, 1);
    }

    public CaughtException(Throwable cause, boolean handled) {
        super();
        this.cause = cause;
        this._handled = handled ? 1 : 0;
    }

    public CaughtException(Throwable cause, boolean handled, int mask, DefaultConstructorMarker marker) {
        // Mask bit 2 forces handled to false, so mask 2 yields an unhandled exception whatever
        // handled says.
        this(cause, (mask & 2) != 0 ? false : handled);
    }

    @Override
    public String toString() {
        return DebugStringsKt.getClassSimpleName(this) + '[' + cause + ']';
    }
}
