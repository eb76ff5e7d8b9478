/*
 * Runs a function against a Server on the io scheduler and returns a Single with its value or
 * error.
 */
package app.ui;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.functions.Function;

import se.melroro.common.backend.Server;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.SingleSubject;

public abstract class ServerRequests {
    public static class NotConnectedException extends Throwable {}

    private static void runRequest(Server server, SingleSubject subject, Function function) {
        // A logged-out server fails the Single with NotConnectedException without calling the
        // function.
        if (server.isLoggedIn()) {
            try {
                subject.onSuccess(function.apply(server));
            } catch (Throwable e) {
                subject.onError(e);
            }
        } else {
            subject.onError(new NotConnectedException());
        }
    }

    public static Single fetchAsync(Server server, Function function) {
        SingleSubject subject = SingleSubject.create();

        Schedulers.io().scheduleDirect(() -> runRequest(server, subject, function));

        return subject;
    }
}
