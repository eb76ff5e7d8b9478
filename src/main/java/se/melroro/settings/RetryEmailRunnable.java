/*
 * Retry action for a failed link: re-opens the email dialog with the address that failed.
 */
package se.melroro.settings;

class RetryEmailRunnable implements Runnable {
    final LinkFailureCallback failure;
    RetryEmailRunnable(LinkFailureCallback failure) {
        this.failure = failure;
    }
    @Override public void run() {
        failure.listener.activity.showEmailDialog(failure.email);
    }
}
