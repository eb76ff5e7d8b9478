/*
 * Success handler for sharing by typed address: shows the success message with the address
 * formatted in, and attaches ShareResultRunnable as its action. It holds the same one-slot array
 * the background action filled, so that result step can read the share.
 */
package se.melroro.settings;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;

import app.ui.ActivityHelper;

class ShareSuccessRunnable implements Runnable {
    final EmailDialogOkListener listener;
    final String email;
    final ServerModels.ItemListShare[] shares;
    ShareSuccessRunnable(EmailDialogOkListener listener, String email, ServerModels.ItemListShare[] shares) {
        this.listener = listener;
        this.email = email;
        this.shares = shares;
    }
    @Override public void run() {
        NewLinkActivity activity = listener.activity;
        ActivityHelper.showTaggedInfo(activity, String.format(activity.getString(R.string.itemlist_share_email_success), email),
                "itemlist_share_email_success", new ShareResultRunnable(this));
    }
}
