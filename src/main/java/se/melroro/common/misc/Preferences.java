package se.melroro.common.misc;

/**
 * The login preference that Server reads: whether logins count as manual.
 */
public class Preferences {
    private static final Preferences instance = new Preferences();

    private boolean manualLogin;

    public static Preferences getInstance() {
        return instance;
    }

    public boolean isManualLogin() {
        return manualLogin;
    }
}
