/*
 * Success handler for linking by typed address: shows the success message with the address put
 * into its format string, and attaches FinishActivityRunnable as the action that closes the
 * activity.
 */
package se.melroro.settings;

import se.melroro.R;

import app.ui.ActivityHelper;

class LinkSuccessRunnable implements Runnable {
    final EmailDialogOkListener listener;
    final String email;
    LinkSuccessRunnable(EmailDialogOkListener listener, String email) {
        this.listener = listener;
        this.email = email;
    }
    @Override public void run() {
        NewLinkActivity activity = listener.activity;
        ActivityHelper.showTaggedInfo(activity, String.format(activity.getString(R.string.pref_link_email_success), email),
                "pref_link_email_success", new FinishActivityRunnable(this));
    }
}
