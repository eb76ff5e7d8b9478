/*
 * Contract for a component that can react to a back press and report a boolean result.
 */
package app.ui;

public interface BackPressHandler {
    boolean onBackPressed();
}
