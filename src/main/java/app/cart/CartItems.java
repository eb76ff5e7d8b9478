/*
 * Holds the row list passed from the view model to the adapter; it starts empty.
 */
package app.cart;

import java.util.ArrayList;
import java.util.List;

public class CartItems {
    public List<ListItem> items = new ArrayList<>();
}
