package app.dialogs;

/**
 * Callback for ConfirmDialogFragment result.
 */

public abstract class ConfirmCallback {
    public abstract void onConfirm(Object object);
    /**
     * Optional; does nothing by default.
     */
    public void onCancel(Object object) {};
}
