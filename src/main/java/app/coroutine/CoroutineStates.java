package app.coroutine;

import kotlinx.coroutines.internal.Symbol;

/**
 * Each state is a single static instance made once at class load; the string is only its label.
 */
public abstract class CoroutineStates {

    /** Internal state for {@code null} value. */
    public static final Symbol nullState = new Symbol("NULL");

    /** Internal state to mark an unresolved suspension. */
    public static final Symbol uninitializedState = new Symbol("UNINITIALIZED");

    /** Internal state to mark a resolved suspension. */
    public static final Symbol doneState = new Symbol("DONE");
}
