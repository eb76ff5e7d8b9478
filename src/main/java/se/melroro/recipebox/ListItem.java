/*
 * Base for diffable rows; getTypeIndex is the ItemType ordinal, so reordering the enum constants
 * changes every row's index.
 */
package se.melroro.recipebox;

import app.ui.DiffItem;

public abstract class ListItem implements DiffItem {

    public ItemType type;

    protected ListItem(ItemType type) {
        this.type = type;
    }

    public int getTypeIndex() {
        return type.ordinal();
    }

    public enum ItemType {
        Recipe,
        SmallAd,
        MediumAd,
        LargeAd,
    }
}
