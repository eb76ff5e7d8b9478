/*
 * Closes the activity when the link-success message runs it, reaching the activity through the
 * success runnable's listener.
 */
package se.melroro.settings;

class FinishActivityRunnable implements Runnable {
    final LinkSuccessRunnable success;
    FinishActivityRunnable(LinkSuccessRunnable success) {
        this.success = success;
    }
    @Override public void run() {
        success.listener.activity.finish();
    }
}
