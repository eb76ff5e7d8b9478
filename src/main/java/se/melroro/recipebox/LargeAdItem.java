/*
 * Large native ad row; copying an ad item keeps its position and ad but sets this type, and
 * diffing matches large ads by position.
 */
package se.melroro.recipebox;

import app.ui.DiffItem;

public class LargeAdItem extends NativeAdItem {

    public LargeAdItem() {
        super(ItemType.LargeAd);
    }

    public LargeAdItem(NativeAdItem item) {
        super(item);
        this.type = ItemType.LargeAd;
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        return (item instanceof LargeAdItem) && (((LargeAdItem) item).position == position);
    }
}
