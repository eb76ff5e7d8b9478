/*
 * Has no fields, so a parsed checkout result carries no data.
 */
package se.melroro.shopping.checkout;

public class CheckoutOutput {}
