package app.retailers;

/**
 * Shop display values layered on top of ItemData.
 */
public class ShopInfo extends ItemData {
    private final String name;
    private final int minPrice;
    private final int maxPrice;
    private final int color;
    private final int priceUnit;
    private final int count;

    /**
     * The argument order is maxPrice, priceUnit, minPrice, color, count, which differs from the
     * field order. Callers must match it.
     */
    public ShopInfo(ItemData itemData, String name, int maxPrice, int priceUnit, int minPrice, int color, int count) {
        super(itemData);
        this.name = name;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.color = color;
        this.priceUnit = priceUnit;
        this.count = count;
    }

    /**
     * Copies all six fields plus the ItemData part through super.
     */
    public ShopInfo(ShopInfo shopInfo) {
        super(shopInfo);

        this.name = shopInfo.name;
        this.minPrice = shopInfo.minPrice;
        this.priceUnit = shopInfo.priceUnit;
        this.maxPrice = shopInfo.maxPrice;
        this.count = shopInfo.count;
        this.color = shopInfo.color;
    }

    public String getName2() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public int getColor() {
        return color;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public int getPriceUnit() {
        return priceUnit;
    }

    public int getMaxPrice() {
        return maxPrice;
    }
}
