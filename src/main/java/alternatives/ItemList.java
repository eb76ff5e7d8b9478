/*
 * Holds the rows the alternatives screen shows, in display order.
 */
package alternatives;

import java.util.List;

public class ItemList {
    public List<ListEntry> items;
}
