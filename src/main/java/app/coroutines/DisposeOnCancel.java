/*
 * Cancel handler that disposes the held handle whenever cancellation is delivered, whatever the
 * cause.
 */
package app.coroutines;

import kotlin.Unit;

final class DisposeOnCancel extends CancelHandler {
    private final DisposableHandle handle;

    public DisposeOnCancel(DisposableHandle handle) {
        super();
        this.handle = handle;
    }

    @Override
    public void cancel(Throwable cause) {
        handle.dispose();
    }

    @Override
    public Object invoke(Object cause) {
        // Casts the argument to Throwable, so a non-null argument of another type throws
        // ClassCastException.
        cancel((Throwable) cause);
        return Unit.INSTANCE;
    }

    @Override
    public String toString() {
        return "DisposeOnCancel[" + handle + ']';
    }
}
