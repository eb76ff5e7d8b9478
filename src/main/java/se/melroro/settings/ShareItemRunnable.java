/*
 * Background action for sharing an item list by typed address: calls shareItemList with the
 * activity's list id and request id, and stores the returned share in slot 0 of the array it
 * shares with the success handlers.
 */
package se.melroro.settings;

import se.melroro.common.backend.ServerModels;

import app.ui.ServerAction;

class ShareItemRunnable implements ServerAction {
    final EmailDialogOkListener listener;
    final ServerModels.ItemListShare[] shares;
    final String email;
    ShareItemRunnable(EmailDialogOkListener listener, ServerModels.ItemListShare[] shares, String email) {
        this.listener = listener;
        this.shares = shares;
        this.email = email;
    }
    @Override public void run() {
        shares[0] = listener.activity.server.shareItemList(listener.activity.itemListId, listener.activity.requestId, email, null, null);
        NewLinkActivity.log.info("Successfully initiated sharing item list %d with %s", listener.activity.itemListId, email);
    }
}
