/*
 * Failure handler for linking by typed address: logs the error, then lets handleServerError pick
 * an Email-worded message, with a retry that re-opens the dialog pre-filled with this address.
 */
package se.melroro.settings;

import se.melroro.common.misc.Releaser;

class LinkFailureCallback implements Releaser<Exception> {
    final EmailDialogOkListener listener;
    final String email;
    LinkFailureCallback(EmailDialogOkListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }
    @Override public void releaseValue(Exception ex) {
        NewLinkActivity.log.error(ex, "Failed to link with %s:", email);
        listener.activity.handleServerError(NewLinkActivity.ContactKind.Email, ex, new RetryEmailRunnable(this));
    }
}
