/*
 * Item row for a diffed list: its mutable fields hold display data and callbacks, the copy
 * constructor clones a row, and isSameAs and equals split diffing into identity by id and a
 * comparison of contents.
 */
package app.listitem;

import android.text.Spanned;

import java.util.List;
import java.util.Objects;

import app.ui.DiffItem;
import se.melroro.common.misc.Releaser;
import se.melroro.common.misc.StringUtils;

public class ListItem extends ListRow {

    public long id;
    public Spanned title;
    public boolean checked;
    public int count;
    public int position;
    public int quantity;
    public int amount;
    public int categoryId;
    public CharSequence[] options;
    public int selectedIndex;
    public List tags;

    public Runnable clickAction;
    public Runnable longClickAction;
    public Releaser leftIcon;
    public Releaser rightIcon;
    public Runnable checkAction;

    public boolean strikethrough;
    public boolean highlighted;
    public int colorIndex;

    public String note;
    public Spanned subtitle;

    public ListItem() {
        super(RowType.ItemEntry);
    }

    /**
     * Shallow copy: the title, options, tags, callbacks and icon releasers are shared with the
     * source row, not duplicated, so changing the array or list affects both rows.
     */
    public ListItem(ListItem that) {
        super(RowType.ItemEntry);
        this.id = that.id;
        this.title = that.title;
        this.checked = that.checked;
        this.count = that.count;
        this.position = that.position;
        this.quantity = that.quantity;
        this.amount = that.amount;
        this.categoryId = that.categoryId;
        this.options = that.options;
        this.selectedIndex = that.selectedIndex;
        this.tags = that.tags;
        this.clickAction = that.clickAction;
        this.longClickAction = that.longClickAction;
        this.leftIcon = that.leftIcon;
        this.rightIcon = that.rightIcon;
        this.checkAction = that.checkAction;
        this.strikethrough = that.strikethrough;
        this.highlighted = that.highlighted;
        this.colorIndex = that.colorIndex;
        this.note = that.note;
        this.subtitle = that.subtitle;
    }

    @Override
    public boolean isSameAs(DiffItem that) {
        return that instanceof ListItem && ((ListItem) that).id == id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListItem listItem = (ListItem) o;
        return id == listItem.id &&
                checked == listItem.checked &&
                count == listItem.count &&
                Objects.equals(position, listItem.position) &&
                Objects.equals(quantity, listItem.quantity) &&
                Objects.equals(amount, listItem.amount) &&
                Objects.equals(categoryId, listItem.categoryId) &&
                options == listItem.options &&
                Objects.equals(selectedIndex, listItem.selectedIndex) &&
                Objects.equals(tags, listItem.tags) &&
                StringUtils.hasSameCharsInOrder(title, listItem.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, String.valueOf(title), checked, count, position, quantity, amount, categoryId, options, selectedIndex, tags);
    }
}
