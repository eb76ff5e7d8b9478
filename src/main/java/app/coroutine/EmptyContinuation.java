package app.coroutine;

/**
 * Stateless singleton; its context is fixed and g discards whatever it receives.
 */
final class EmptyContinuation implements z7.d_2 {

    public static final EmptyContinuation instance = new EmptyContinuation();

    private static final z7.g_2 context = z7.h_2.b;

    private EmptyContinuation() {
    }

    @Override // z7.d_2
    public z7.g_2 getContext() {
        return context;
    }

    @Override // z7.d_2
    public void g(Object obj) {
    }
}
