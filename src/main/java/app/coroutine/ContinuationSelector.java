/*
 * Declares a value test and a method returning continuations for a value.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;

public abstract class ContinuationSelector {

    public abstract boolean matches(Object value);

    public abstract Continuation[] select(Object value);
}
