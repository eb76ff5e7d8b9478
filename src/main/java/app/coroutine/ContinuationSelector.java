package app.coroutine;

/**
 * An abstract pair: a test on a value and the array chosen for that value.
 */
public abstract class ContinuationSelector {

    public abstract boolean matches(Object value);

    public abstract z7.d_2[] select(Object value);
}
