package se.melroro.common.misc;

import d7.d_2;
import d7.e_2;
import d7.g_2;
import d7.l_2;
import d7.m_2;

import e7.b_2;

import io.reactivex.rxjava3.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Combines two sources into one pair of Maybe results, waiting at most the given timeout.
 */
public abstract class TimeoutZip {

    public static d_2 zipWithTimeout(g_2 a, g_2 b, int timeout, TimeUnit timeUnit, m_2 scheduler) {
        return new ZipWithTimeoutSingle(a, b, timeout, timeUnit, scheduler);
    }

    private static class ZipWithTimeoutSingle extends d_2 implements b_2 {
        /**
         * A source that errors after it has emitted is recorded as Completed and keeps its value.
         */
        private enum SourceStatus { NotEmitted, Emitted, Completed, Errored }
        private class SourceObserver implements l_2, b_2 {
            private final int index;
            private b_2 upstream;

            SourceObserver(int index) {
                this.index = index;
            }

            @Override
            public void a(b_2 d) {
                this.upstream = d;
            }

            @Override
            public void b(Object t) {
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
                upstream.dispose();
            }
        }

        private class SourceSlot {
            SourceStatus status = SourceStatus.NotEmitted;
            Maybe value = Maybe.empty();
            Throwable error;
        }

        private final List<g_2> sources = new ArrayList<>();
        private final List<SourceObserver> observers = new ArrayList<>();
        private final List<SourceSlot> slots = new ArrayList<>();
        private final b_2 timer;
        private e_2 downstream;
        private boolean timedOut;
        private boolean disposed;

        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                ZipWithTimeoutSingle.this.timedOut = true;
                ZipWithTimeoutSingle.this.emitIfComplete();
            }
        };

        ZipWithTimeoutSingle(g_2 a, g_2 b, int timeout, TimeUnit timeUnit, m_2 scheduler) {
            this.sources.add(a);
            this.sources.add(b);

            // The timer handle is kept so that dispose() can cancel it together with the sources.
            this.timer = scheduler.e(timeoutTask, timeout, timeUnit);
        }

        private void emitIfComplete() {
            // Every terminal branch below disposes before it signals, so later callbacks and a
            // late timer are ignored and downstream gets at most one terminal signal.
            if (disposed)
                return;

            List<Throwable> exceptions = new ArrayList<>();
            int completed = 0;
            int emitted = 0;
            for (SourceSlot slot : slots) {
                if (slot.status == SourceStatus.Completed) {
                    ++completed;
                } else if (slot.status == SourceStatus.Errored) {
                    exceptions.add(slot.error);
                } else if (slot.status == SourceStatus.Emitted) {
                    ++emitted;
                }
            }

            // The order of the checks matters. The all-errored and all-finished cases are tested
            // before the timeout cases.
            int erroredCount = exceptions.size();
            if (erroredCount == sources.size()) {
                dispose();
                downstream.onError(new CompositeException(exceptions));
            } else if (completed + erroredCount == sources.size()) {
                dispose();
                downstream.onComplete();
            } else if (completed == 0 && erroredCount == 0 && emitted == 0) {
                dispose();
                downstream.onError(new TimeoutException());
            } else if (timedOut || emitted + completed + erroredCount == sources.size()) {
                dispose();
                downstream.onSuccess(new FlowUtils.Pair2<>(resultAt(0), resultAt(1)));
            }
        }

        private Maybe resultAt(int index) {
            SourceSlot slot = slots.get(index);
            if (slot.status == SourceStatus.Emitted || slot.status == SourceStatus.Completed) {
                return slot.value;
            } else {
                return Maybe.empty();
            }
        }

        private void onSourceError(int index, Throwable e) {
            SourceSlot slot = slots.get(index);
            // An error before any value counts toward the error total.
            if (slot.status == SourceStatus.NotEmitted) {
                slot.status = SourceStatus.Errored;
                slot.error = e;
            } else {
                // If the source has already emitted a value, just handle error as complete
                slot.status = SourceStatus.Completed;
            }
            emitIfComplete();
        }

        private void onSourceCompleted(int index) {
            slots.get(index).status = SourceStatus.Completed;
            emitIfComplete();
        }

        private void onSourceSuccess(int index, Object result) {
            SourceSlot slot = slots.get(index);
            slot.status = SourceStatus.Emitted;
            slot.value = Maybe.of(result);
            emitIfComplete();
        }

        @Override
        protected void c(e_2 observer) {
            // Downstream receives this object before any source is subscribed, so it can dispose
            // early.
            observer.a(this);
            this.downstream = observer;

            for (int i = 0; i != sources.size(); ++i) {
                // Each slot is created before its source is subscribed, so a callback made during
                // subscription finds its slot.
                this.slots.add(new SourceSlot());
                this.observers.add(new SourceObserver(i));

                sources.get(i).c(this.observers.get(i));
            }
        }

        @Override
        public void dispose() {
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
