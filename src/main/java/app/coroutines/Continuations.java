package app.coroutines;

import kotlin.Result;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.Job;

public abstract class Continuations {

    public static final CompletableDeferred createContinuation(Job delegate)
    {
        CompletableDeferred cancellable = new ActiveContinuation(delegate);
        return  cancellable;
    }

    /**
     * The third argument is never read.
     */
    public static CompletableDeferred createContinuation(Job delegate, int i, Object any) {
        // Bit 0 of the mask means the parent was not given
        delegate = (i & 1) != 0 ? null : delegate;
        return createContinuation(delegate);
    }

    public static final boolean resumeWith(CompletableDeferred continuation, final Object result) {
        Throwable it = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        // A non-null throwable selects completeExceptionally; otherwise result itself is passed on
        // as the value.
        return it == null ? continuation.complete(result) : continuation.completeExceptionally(it);
    }
}
