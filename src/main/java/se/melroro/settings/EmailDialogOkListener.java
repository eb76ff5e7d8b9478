/*
 * Handles the OK button of the email-entry dialog: for a non-empty address it builds a ServerTask
 * from this package's action, success and failure classes, picked by the activity's purpose, then
 * shows progress and runs it. Each of those classes keeps this listener to reach the activity's
 * server, session, request id and item list id.
 */
package se.melroro.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import se.melroro.R;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.Analytics;

import app.ui.ActivityHelper;
import app.ui.ServerTask;

class EmailDialogOkListener  implements DialogInterface.OnClickListener {
    final EditText text;
    final NewLinkActivity activity;

    EmailDialogOkListener(NewLinkActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Trimming means input of only spaces counts as empty and starts no request.
        final String address = text.getText().toString().trim();
        // The dismissal is recorded before the empty check, so it is counted even when nothing is
        // sent.
        Analytics.getInstance().modalDismissed(Analytics.ModalType.NewLinkEmail, "ok");
        if(address.length() != 0) {

            ServerTask task;
            ProgressDialog progress;
            switch(activity.purpose) {
                case LinkAccounts:
                    task = new ServerTask(activity.session, new LinkEmailRunnable(this, address),
                            new LinkSuccessRunnable(this, address),
                            new LinkFailureCallback(this, address));
                    progress = ActivityHelper.showTaskProgress(activity, task, R.string.pref_link_initiating, "pref_link_initiating");
                    task.setProgressDialog(progress);
                    task.execute(new Void[0]);
                    break;

                case ShareItemLists:
                    // One-slot holder: ShareItemRunnable stores the server's share here, and the
                    // success chain reads it later to build the activity result.
                    final ServerModels.ItemListShare[] shares = new ServerModels.ItemListShare[1];
                    task = new ServerTask(activity.session, new ShareItemRunnable(this, shares, address),
                            new ShareSuccessRunnable(this, address, shares),
                            new ShareFailureCallback(this, address));
                    progress = ActivityHelper.showTaskProgress(activity, task, R.string.itemlist_share_initiating, "itemlist_share_initiating");
                    task.setProgressDialog(progress);
                    task.execute(new Void[0]);
                    break;
            }
        }
    }
}
