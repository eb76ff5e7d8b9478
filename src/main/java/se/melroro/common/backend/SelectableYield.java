package se.melroro.common.backend;

/**
 * One of a recipe's portion choices; status is true for the default one.
 */
public class SelectableYield {
    public String text;
    public boolean status;
}
