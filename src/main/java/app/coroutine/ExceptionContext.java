/*
 * Pairs a throwable with a coroutine context: the exception is exposed as a public field while
 * plus, get, fold and minusKey all forward to the wrapped context, so the results of those calls
 * are the delegate's and carry no reference to the exception.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/** Context wrapper exposing an original throwable while delegating context behavior. */
public final class ExceptionContext implements CoroutineContext {

    public final Throwable exception;

    private final CoroutineContext context;

    public ExceptionContext(Throwable exception, CoroutineContext context) {
        this.exception = exception;
        this.context = context;
    }

    @Override
    public CoroutineContext plus(CoroutineContext other) {
        return context.plus(other);
    }

    @Override
    public Element get(Key key) {
        return context.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return context.minusKey(key);
    }
}
