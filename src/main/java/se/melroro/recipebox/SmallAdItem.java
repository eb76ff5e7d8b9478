/*
 * Small native ad row; copying an ad item keeps its position and ad but sets this type, and
 * diffing matches small ads by position.
 */
package se.melroro.recipebox;

import app.ui.DiffItem;

public class SmallAdItem extends NativeAdItem {

    public SmallAdItem() {
        super(ItemType.SmallAd);
    }

    public SmallAdItem(NativeAdItem item) {
        super(item);
        this.type = ItemType.SmallAd;
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        return (item instanceof SmallAdItem) && (((SmallAdItem) item).position == position);
    }
}
