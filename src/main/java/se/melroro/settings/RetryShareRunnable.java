/*
 * Retry action for a failed share: re-opens the email dialog with the address that failed.
 */
package se.melroro.settings;

class RetryShareRunnable implements Runnable {
    final ShareFailureCallback failure;
    RetryShareRunnable(ShareFailureCallback failure) {
        this.failure = failure;
    }
    @Override public void run() {
        failure.listener.activity.showEmailDialog(failure.email);
    }
}
