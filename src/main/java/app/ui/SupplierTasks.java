package app.ui;

import d7.n_2;

import g7.h_2;

import u7.a_2;

import v7.c_2;

public abstract class SupplierTasks {
    private static void runSafely(h_2 task, c_2 subject) {
        try {
            subject.onSuccess(task.get());
        } catch (Throwable e) {
            subject.onError(e);
        }
    }

    public static n_2 fromSupplier(h_2 task) {
        c_2 subject = c_2.o();

        a_2.b().d(() -> runSafely(task, subject));

        return subject;
    }
}
