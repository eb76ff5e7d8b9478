package app.coroutine;

import h8.p_2;

/** Context wrapper exposing an original throwable while delegating context behavior. */
public final class ExceptionContext implements z7.g_2 {

    /**
     * Only held for callers to read; none of the overridden methods consult it.
     */
    public final Throwable exception;

    private final z7.g_2 context;

    public ExceptionContext(Throwable exception, z7.g_2 context) {
        this.exception = exception;
        this.context = context;
    }

    /**
     * Every override forwards unchanged to the wrapped context, so the exception never alters
     * context behavior.
     */
    @Override
    public z7.g_2 O(z7.g_2 other) {
        return context.O(other);
    }

    @Override
    public b_2 b(c_2 key) {
        return context.b(key);
    }

    @Override
    public Object f(Object initial, p_2 operation) {
        return context.f(initial, operation);
    }

    @Override
    public z7.g_2 w(c_2 key) {
        return context.w(key);
    }
}
