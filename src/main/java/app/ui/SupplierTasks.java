/*
 * Runs a Supplier on the io scheduler and returns a Single carrying its value or the Throwable it
 * threw.
 */
package app.ui;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.functions.Supplier;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.SingleSubject;

public abstract class SupplierTasks {
    private static void runSafely(Supplier task, SingleSubject subject) {
        try {
            subject.onSuccess(task.get());
        } catch (Throwable e) {
            subject.onError(e);
        }
    }

    public static Single fromSupplier(Supplier task) {
        SingleSubject subject = SingleSubject.create();

        // The work starts at once, whether or not anyone subscribes; the subject keeps the outcome
        // for later subscribers.
        Schedulers.io().scheduleDirect(() -> runSafely(task, subject));

        return subject;
    }
}
