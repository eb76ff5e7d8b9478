package app.retailers;

/**
 * One shopping item's fields. All of them are final and set only by a constructor.
 */
public class ItemData {

    private final String title;
    private final String name;
    private final boolean checked;
    private final String note;
    private final boolean enabled;
    private final int quantity;
    private final int sortOrder;
    private final int priority;

    /**
     * ShoppingListAdapter passes quantity, sortOrder and priority straight to setVisibility, so
     * they must hold View visibility constants.
     */
    public ItemData(String title, String name, boolean checked, String note, boolean enabled, int quantity, int sortOrder, int priority) {
        this.title = title;
        this.name = name;
        this.checked = checked;
        this.note = note;
        this.enabled = enabled;
        this.quantity = quantity;
        this.sortOrder = sortOrder;
        this.priority = priority;
    }

    /**
     * Copy constructor used by ItemWithNote. It copies each field, and the String references are
     * shared.
     */
    public ItemData(ItemData item) {
        this.title = item.title;
        this.name = item.name;
        this.checked = item.checked;
        this.note = item.note;
        this.enabled = item.enabled;
        this.quantity = item.quantity;
        this.sortOrder = item.sortOrder;
        this.priority = item.priority;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getNote() {
        return note;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
