package app.retailers;

/**
 * A physical store row of the store picker. Saved stores have actions (delete) instead of a
 * distance label.
 */
public class StoreItem {
    public final int order;
    public final String name;
    public final String label;
    public final boolean hasActions;

    public StoreItem(int id, String name, String distance, boolean saved) {
        this.order = id;
        this.name = name;
        this.label = distance;
        this.hasActions = saved;
    }
}
