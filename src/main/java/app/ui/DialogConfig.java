package app.ui;

public class DialogConfig {
    public String title;
    public Runnable positiveAction;
    public Runnable negativeAction;
    /**
     * Dialogs are cancelable unless changed; unset actions stay null.
     */
    public boolean cancelable = true;
    /**
     * Offers sharing a list as a way in, besides premium; shareAction runs when it is chosen.
     */
    public boolean offerSharing;
    public Runnable shareAction;
}
