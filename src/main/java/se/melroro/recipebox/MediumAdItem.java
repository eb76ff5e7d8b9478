/*
 * Medium native ad row; copying an ad item keeps its position and ad but sets this type, and
 * diffing matches medium ads by position.
 */
package se.melroro.recipebox;

import app.ui.DiffItem;

public class MediumAdItem extends NativeAdItem {

    public MediumAdItem() {
        super(ItemType.MediumAd);
    }

    public MediumAdItem(NativeAdItem item) {
        super(item);
        this.type = ItemType.MediumAd;
    }

    @Override
    public boolean isSameAs(DiffItem item) {
        return (item instanceof MediumAdItem) && (((MediumAdItem) item).position == position);
    }
}
