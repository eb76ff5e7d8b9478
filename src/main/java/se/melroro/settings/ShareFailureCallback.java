/*
 * Failure handler for sharing by typed address: logs the item list id and the address, then lets
 * handleServerError pick an Email-worded message with a retry that re-opens the dialog pre-filled.
 */
package se.melroro.settings;

import se.melroro.common.misc.Releaser;

class ShareFailureCallback implements Releaser<Exception> {
    final EmailDialogOkListener listener;
    final String email;
    ShareFailureCallback(EmailDialogOkListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }
    @Override public void releaseValue(Exception ex) {
        NewLinkActivity.log.error(ex, "Failed to share item list %d with %s:", listener.activity.itemListId, email);
        listener.activity.handleServerError(NewLinkActivity.ContactKind.Email, ex, new RetryShareRunnable(this));
    }
}
