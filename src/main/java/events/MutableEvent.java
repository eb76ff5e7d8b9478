package events;

/**
 * The publishing side of Events, under the names its callers use.
 */
public class MutableEvent<T> extends Events<T> {

    public void post(T event) {
        publish(event);
    }

    public void emit(T event) {
        publish(event);
    }
}
