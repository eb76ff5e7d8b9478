package app.coroutines;

public abstract class Continuations {

    public static final CancellableContinuation createContinuation(Job delegate)
    {
        CancellableContinuation cancellable = new ActiveContinuation(delegate);
        return  cancellable;
    }

    /**
     * The third argument is never read.
     */
    public static CancellableContinuation createContinuation(Job delegate, int i, Object any) {
        // Bit 0 of the mask means the parent was not given
        delegate = (i & 1) != 0 ? null : delegate;
        return createContinuation(delegate);
    }

    public static final boolean resumeWith(CancellableContinuation continuation, final Object result) {
        Throwable it = x7.k_2.b(result);
        // A non-null throwable selects resumeWithException; otherwise result itself is passed on
        // as the value.
        return it == null ? continuation.resumeWithValue(result) : continuation.resumeWithException(it);
    }
}
