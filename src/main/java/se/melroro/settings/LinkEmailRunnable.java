/*
 * Background action for linking accounts by typed address: calls addLink with the activity's
 * request id, and logs success only if that call returns.
 */
package se.melroro.settings;

import app.ui.ServerAction;

class LinkEmailRunnable implements ServerAction {
    final EmailDialogOkListener listener;
    final String email;
    LinkEmailRunnable(EmailDialogOkListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }
    @Override public void run() {
        listener.activity.server.addLink(listener.activity.requestId, email, null, null, false);
        NewLinkActivity.log.info("Successfully initiated link with %s", email);
    }
}
