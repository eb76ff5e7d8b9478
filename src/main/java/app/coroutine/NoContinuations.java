/*
 * Holds one shared zero-length Continuation array for callers needing an empty result.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

public abstract class NoContinuations {
    public static final Continuation[] EMPTY = new Continuation[0];
}
