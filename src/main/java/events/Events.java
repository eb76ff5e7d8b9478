package events;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * One-off events (navigation, dialogs, progress) that a view model publishes and its views
 * observe. Only subscribers present when an event is published receive it.
 */
public class Events<T> extends Observable<T> {
    private final PublishSubject<T> subject = PublishSubject.create();

    public static <T> MutableEvent<T> create() {
        return new MutableEvent<>();
    }

    public static <T> MutableEvent<T> createMutable() {
        return new MutableEvent<>();
    }

    public void publish(T event) {
        subject.onNext(event);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        subject.subscribe(observer);
    }
}
