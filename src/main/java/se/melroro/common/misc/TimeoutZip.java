/*
 * Combines two Observables into a Maybe that waits for both sources, but no longer than the
 * timeout, and emits a FlowUtils.Pair2 holding each source's latest value or Maybe.empty(). Each
 * source's signals update its slot, and emitIfComplete, run after every signal and when the timer
 * fires, picks the outcome. All state changes lock on the instance. dispose cancels the timer and
 * both subscriptions, and the disposed check lets a single terminal signal through.
 */
package se.melroro.common.misc;

import io.reactivex.rxjava3.core.MaybeObserver;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Scheduler;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TimeoutZip {

    public static io.reactivex.rxjava3.core.Maybe zipWithTimeout(Observable a, Observable b, int timeout, TimeUnit timeUnit, Scheduler scheduler) {
        return new ZipWithTimeoutSingle(a, b, timeout, timeUnit, scheduler);
    }

    private static class ZipWithTimeoutSingle extends io.reactivex.rxjava3.core.Maybe implements Disposable {
        private enum SourceStatus { NotEmitted, Emitted, Completed, Errored }
        private class SourceObserver implements Observer, Disposable {
            private final int index;
            private Disposable upstream;

            SourceObserver(int index) {
                this.index = index;
            }

            @Override
            public void onSubscribe(Disposable d) {
                this.upstream = d;
            }

            @Override
            public void onNext(Object t) {
                onSourceSuccess(index, t);
            }

            @Override
            public void onError(Throwable e) {
                onSourceError(index, e);
            }

            @Override
            public void onComplete() {
                onSourceCompleted(index);
            }

            @Override
            public void dispose() {
                // Relies on onSubscribe having stored the upstream handle.
                upstream.dispose();
            }

            @Override
            public boolean isDisposed() {
                return upstream.isDisposed();
            }
        }

        /**
         * Status records how far a source got; value keeps the latest emitted value and stays
         * Maybe.empty() until one arrives.
         */
        private class SourceSlot {
            SourceStatus status = SourceStatus.NotEmitted;
            boolean hasValue;
            Maybe value = Maybe.empty();
            Throwable error;
        }

        private final List<Observable> sources = new ArrayList<>();
        private final List<SourceObserver> observers = new ArrayList<>();
        private final List<SourceSlot> slots = new ArrayList<>();
        private Disposable timer;
        private final int timeout;
        private final TimeUnit timeUnit;
        private final Scheduler scheduler;
        private MaybeObserver downstream;
        private boolean timedOut;
        /**
         * volatile so isDisposed can read it without taking the lock.
         */
        private volatile boolean disposed;

        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                synchronized (ZipWithTimeoutSingle.this) {
                    ZipWithTimeoutSingle.this.timedOut = true;
                    ZipWithTimeoutSingle.this.emitIfComplete();
                }
            }
        };

        ZipWithTimeoutSingle(Observable a, Observable b, int timeout, TimeUnit timeUnit, Scheduler scheduler) {
            this.sources.add(a);
            this.sources.add(b);

            this.timeout = timeout;
            this.timeUnit = timeUnit;
            this.scheduler = scheduler;
        }

        private synchronized void emitIfComplete() {
            if (disposed)
                return;

            List<Throwable> exceptions = new ArrayList<>();
            int completed = 0;
            int emitted = 0;
            int withValue = 0;
            for (SourceSlot slot : slots) {
                if (slot.hasValue) {
                    ++withValue;
                }
                if (slot.status == SourceStatus.Completed) {
                    ++completed;
                } else if (slot.status == SourceStatus.Errored) {
                    exceptions.add(slot.error);
                } else if (slot.status == SourceStatus.Emitted) {
                    ++emitted;
                }
            }

            // Outcomes in order: both errored gives a CompositeException; all finished with no
            // value gives onComplete, for example one completed empty and the other errored;
            // nothing at all by the timer gives TimeoutException; otherwise success once timed out
            // or all have settled.
            int erroredCount = exceptions.size();
            if (erroredCount == sources.size()) {
                dispose();
                downstream.onError(new CompositeException(exceptions));
            } else if (completed + erroredCount == sources.size() && withValue == 0) {
                dispose();
                downstream.onComplete();
            } else if (completed == 0 && erroredCount == 0 && emitted == 0) {
                // Only the timer call can find all counters at zero, since every source signal
                // moves its slot out of NotEmitted.
                dispose();
                downstream.onError(new TimeoutException());
            } else if (timedOut || emitted + completed + erroredCount == sources.size()) {
                dispose();
                // For example, if a emits 5 and b errors, the pair holds Maybe.of(5) and
                // Maybe.empty(); the same pair results if b is still silent when the timer fires.
                downstream.onSuccess(new FlowUtils.Pair2<>(resultAt(0), resultAt(1)));
            }
        }

        /**
         * An errored or still silent source gives Maybe.empty(); a completed one keeps any value
         * it emitted before.
         */
        private Maybe resultAt(int index) {
            SourceSlot slot = slots.get(index);
            if (slot.status == SourceStatus.Emitted || slot.status == SourceStatus.Completed) {
                return slot.value;
            } else {
                return Maybe.empty();
            }
        }

        private synchronized void onSourceError(int index, Throwable e) {
            SourceSlot slot = slots.get(index);
            if (slot.status == SourceStatus.NotEmitted) {
                slot.status = SourceStatus.Errored;
                slot.error = e;
            } else {
                // If the source has already emitted a value, just handle error as complete
                slot.status = SourceStatus.Completed;
            }
            emitIfComplete();
        }

        private synchronized void onSourceCompleted(int index) {
            slots.get(index).status = SourceStatus.Completed;
            emitIfComplete();
        }

        /**
         * A later onNext replaces the stored value, so the pair carries the last value seen before
         * the decision.
         */
        private synchronized void onSourceSuccess(int index, Object result) {
            SourceSlot slot = slots.get(index);
            slot.status = SourceStatus.Emitted;
            slot.hasValue = true;
            slot.value = Maybe.of(result);
            emitIfComplete();
        }

        @Override
        protected synchronized void subscribeActual(MaybeObserver observer) {
            // The timer handle is kept so that dispose() can cancel it together with the sources.
            // It starts on subscription, and its task waits until this method has finished.
            this.timer = scheduler.scheduleDirect(timeoutTask, timeout, timeUnit);
            observer.onSubscribe(this);
            // downstream is set before any source is subscribed, so every outcome has a receiver.
            this.downstream = observer;

            // Each slot is added before its source is subscribed, so a source that signals during
            // subscribe finds its slot, and the reentrant lock lets that signal run at once.
            // Counts are compared with sources.size(), so one early signal cannot end the zip.
            for (int i = 0; i != sources.size(); ++i) {
                this.slots.add(new SourceSlot());
                this.observers.add(new SourceObserver(i));

                sources.get(i).subscribe(this.observers.get(i));
            }
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public synchronized void dispose() {
            // Runs once: disposes the timer and each source subscription, after which
            // emitIfComplete returns at once.
            if (!disposed) {
                disposed = true;
                this.timer.dispose();
                for (SourceObserver o : observers) {
                    o.dispose();
                }
            }
        }
    }
}
