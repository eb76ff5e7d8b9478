/*
 * Describes one product row through display strings, View visibility constants and click
 * callbacks. The view model fills it either from a search hit or from the cart row. Rows are
 * treated as values: the view model copies a row before changing it, so a list already posted to
 * LiveData is not altered afterwards.
 */
package alternatives;

import android.net.Uri;

public class ProductEntry extends ListEntry {
    public String productId;
    public Uri thumbnail;
    public String query;
    public int badgeVisibility;
    public String displayName;
    public String brand;
    public String priceText;
    public String countText;
    public boolean selected;
    public String unitPriceText;
    public int selectionVisibility;
    public String stockText;
    public int stockVisibility;
    public String actionText;
    public int hitVisibility;
    public int emptyVisibility;
    public int brandVisibility;
    public Runnable onRowClick;
    public Runnable onReplaceClick;
    public Runnable onInfoClick;
    public Runnable onPlusClick;
    public Runnable onMinusClick;

    public ProductEntry() {
        super(EntryType.ProductEntry);
    }

    /**
     * Copies every field one by one, so any new field must be added here or copies lose it. The
     * Runnables are shared, so a copy's callbacks still refer to the row or hit captured when they
     * were bound.
     */
    public ProductEntry(ProductEntry item) {
        super(EntryType.ProductEntry);

        productId = item.productId;
        thumbnail = item.thumbnail;
        query = item.query;
        badgeVisibility = item.badgeVisibility;
        displayName = item.displayName;
        brand = item.brand;
        brandVisibility = item.brandVisibility;
        priceText = item.priceText;
        countText = item.countText;
        selected = item.selected;
        unitPriceText = item.unitPriceText;
        selectionVisibility = item.selectionVisibility;
        stockText = item.stockText;
        stockVisibility = item.stockVisibility;
        actionText = item.actionText;
        hitVisibility = item.hitVisibility;
        emptyVisibility = item.emptyVisibility;
        onRowClick = item.onRowClick;
        onReplaceClick = item.onReplaceClick;
        onInfoClick = item.onInfoClick;
        onPlusClick = item.onPlusClick;
        onMinusClick = item.onMinusClick;
    }
}
