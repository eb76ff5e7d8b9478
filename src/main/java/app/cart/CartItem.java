/*
 * Represents one cart entry row with its display fields, grid positions and click callbacks. Rows
 * are matched across list updates by name through isSameAs. Their contents are compared through
 * equals and hashCode, which cover the data fields but leave out all seven Runnable callbacks, so
 * changing only a callback never makes two rows unequal.
 */
package app.cart;

import android.net.Uri;

import java.util.Objects;

import app.ui.DiffItem;

public class CartItem extends ListItem {
    public String name;
    public String subtitle;
    public Uri imageUri;
    public String unit;
    public String brand;
    public String note;
    public int quantity;
    public String category;
    public String store;
    public int priority;
    public int position;
    public String ingredientId;
    public boolean checked;
    public String comment;
    public int rowIndex;
    public int columnIndex;
    public int groupIndex;
    public Runnable onDelete;
    public Runnable onEdit;
    public Runnable onCheck;
    public Runnable onMove;
    public Runnable onSelect;
    public Runnable onLongPress;
    public Runnable onAction;
    public int sortOrder;

    public CartItem() {
        super(ListItem.ItemType.CartEntry);
    }

    /**
     * Shallow copy: the strings, the Uri and the Runnable callbacks are shared with the source
     * rather than duplicated, and the copy is always typed CartEntry.
     */
    public CartItem(CartItem other) {
        super(ListItem.ItemType.CartEntry);
        name = other.name;
        subtitle = other.subtitle;
        imageUri = other.imageUri;
        unit = other.unit;
        brand = other.brand;
        note = other.note;
        quantity = other.quantity;
        category = other.category;
        store = other.store;
        priority = other.priority;
        position = other.position;
        ingredientId = other.ingredientId;
        checked = other.checked;
        comment = other.comment;
        rowIndex = other.rowIndex;
        columnIndex = other.columnIndex;
        groupIndex = other.groupIndex;
        onDelete = other.onDelete;
        onEdit = other.onEdit;
        onCheck = other.onCheck;
        onMove = other.onMove;
        onSelect = other.onSelect;
        onLongPress = other.onLongPress;
        onAction = other.onAction;
        sortOrder = other.sortOrder;
    }

    /**
     * Matches rows by name alone, so a row whose quantity or checked state changed still counts as
     * the same row; any other ListItem subtype never matches.
     */
    @Override
    public boolean isSameAs(DiffItem item) {
        if (item instanceof CartItem) {
            return ((CartItem)item).name.equals(name);
        }
        return false;
    }

    /**
     * The getClass test means a subclass instance never equals a plain CartItem; name is compared
     * directly, while the other text fields may be null because they go through Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CartItem row = (CartItem) o;
        return quantity == row.quantity &&
                priority == row.priority &&
                position == row.position &&
                checked == row.checked &&
                rowIndex == row.rowIndex &&
                columnIndex == row.columnIndex &&
                groupIndex == row.groupIndex &&
                sortOrder == row.sortOrder &&
                name.equals(row.name) &&
                Objects.equals(subtitle, row.subtitle) &&
                Objects.equals(imageUri, row.imageUri) &&
                Objects.equals(unit, row.unit) &&
                Objects.equals(brand, row.brand) &&
                Objects.equals(note, row.note) &&
                Objects.equals(category, row.category) &&
                Objects.equals(store, row.store) &&
                Objects.equals(ingredientId, row.ingredientId) &&
                Objects.equals(comment, row.comment);
    }

    /**
     * Hashes exactly the eighteen fields that equals compares, so equal rows always get equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, subtitle, imageUri, unit, brand, note, quantity, category, store, priority, position, ingredientId, checked, comment, rowIndex, columnIndex, groupIndex, sortOrder);
    }
}
