package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Cancellable continuation over a Job. Success values and failures both go through tryResume, and
 * failures are wrapped in CaughtException first.
 */
final class ActiveContinuation extends AbstractContinuation implements CancellableContinuation {

    public ActiveContinuation(Job delegate) {
        super(true);
        initDelegate(delegate);
    }

    @Override
    public boolean resumeWithException(Throwable exception) {
        // Mask 2 forces handled to false, so a later markHandled call can still claim the
        // exception once.
        return tryResume(new CaughtException(exception, false, 2, null));
    }

    @Override
    public boolean resumeWithValue(Object value) {
        return tryResume(value);
    }

    @Override
    public Object getResult(Continuation<?> continuation) {
        Object result = getResultInternal(continuation);
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return result;
    }

    @Override
    public boolean completesOnCancel() {
        return true;
    }

    @Override
    public Object getState() {
        return getStateInternal();
    }
}
