/*
 * Carries the cart screen's outcome; success is true only for RESULT_OK.
 */
package app.cart;

public class ActivityResult {
    public boolean success;
}
