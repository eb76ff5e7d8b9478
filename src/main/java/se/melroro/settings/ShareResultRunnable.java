/*
 * Returns the first share info of the stored share to the caller as RESULT_OK and finishes;
 * shares[0] must be filled and its shareInfos non-empty.
 */
package se.melroro.settings;

import android.app.Activity;
import android.content.Intent;

class ShareResultRunnable implements Runnable {
    final ShareSuccessRunnable success;
    ShareResultRunnable(ShareSuccessRunnable success) {
        this.success = success;
    }
    @Override public void run() {
        Intent result = new Intent();
        result.putExtra("result_itemlist_share_info", success.shares[0].shareInfos.get(0));
        success.listener.activity.setResult(Activity.RESULT_OK, result);
        success.listener.activity.finish();
    }
}
