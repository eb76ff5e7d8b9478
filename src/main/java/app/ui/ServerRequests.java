package app.ui;

import d7.n_2;

import g7.e_2;

import se.melroro.common.backend.Server;

import u7.a_2;

import v7.c_2;

public abstract class ServerRequests {
    /**
     * Extends Throwable, not Exception, so a catch of Exception will not intercept it.
     */
    public static class NotConnectedException extends Throwable {}

    private static void runRequest(Server server, c_2 subject, e_2 function) {
        // The function runs only when logged in; otherwise the subject fails with
        // NotConnectedException.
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

    public static n_2 fetchAsync(Server server, e_2 function) {
        c_2 subject = c_2.o();

        a_2.b().d(() -> runRequest(server, subject, function));

        return subject;
    }
}
