/*
 * A unit of work that ServerTask runs on its background thread after login.
 */
package app.ui;

public interface ServerAction {
    void run();
}
