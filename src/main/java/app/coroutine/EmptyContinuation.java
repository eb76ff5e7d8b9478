package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Stateless singleton; its context is fixed and resumeWith discards whatever it receives.
 */
final class EmptyContinuation implements Continuation {

    public static final EmptyContinuation instance = new EmptyContinuation();

    private static final CoroutineContext context = EmptyCoroutineContext.INSTANCE;

    private EmptyContinuation() {
    }

    @Override // Continuation
    public CoroutineContext getContext() {
        return context;
    }

    @Override // Continuation
    public void resumeWith(Object obj) {
    }
}
