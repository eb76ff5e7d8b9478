package app.coroutine;

import w8.g0_2;

/**
 * Each state is a single static instance made once at class load; the string is only its label.
 */
public abstract class CoroutineStates {

    /** Internal state for {@code null} value. */
    public static final g0_2 nullState = new g0_2("NULL");

    /** Internal state to mark an unresolved suspension. */
    public static final g0_2 uninitializedState = new g0_2("UNINITIALIZED");

    /** Internal state to mark a resolved suspension. */
    public static final g0_2 doneState = new g0_2("DONE");
}
