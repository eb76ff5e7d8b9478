package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;
import kotlinx.coroutines.selects.SelectClause1;

/**
 * Cancellable continuation over a Job. Success values and failures both go through
 * makeCompleting, and failures are wrapped in CompletedExceptionally first.
 */
final class ActiveContinuation extends JobSupport implements CompletableDeferred {

    public ActiveContinuation(Job delegate) {
        super(true);
        initParentJob(delegate);
    }

    @Override
    public boolean completeExceptionally(Throwable exception) {
        // handled is false, so a later makeHandled call can still claim the exception once.
        return makeCompleting$kotlinx_coroutines_core(new CompletedExceptionally(exception, false));
    }

    @Override
    public boolean complete(Object value) {
        return makeCompleting$kotlinx_coroutines_core(value);
    }

    @Override
    public Object await(Continuation continuation) {
        Object result = awaitInternal(continuation);
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return result;
    }

    @Override
    public boolean getOnCancelComplete$kotlinx_coroutines_core() {
        return true;
    }

    @Override
    public Object getCompleted() {
        return getCompletedInternal$kotlinx_coroutines_core();
    }

    @Override
    public SelectClause1 getOnAwait() {
        return (SelectClause1) getOnAwaitInternal();
    }
}
