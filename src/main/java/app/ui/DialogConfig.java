package app.ui;

public class DialogConfig {
    public String title;
    public Runnable positiveAction;
    public Runnable negativeAction;
    /**
     * Dialogs are cancelable unless changed; unset actions stay null.
     */
    public boolean cancelable = true;
}
