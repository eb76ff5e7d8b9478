/*
 * Value object for one store: delivery text, match and economy percentages, their colors, and an
 * economy visibility, layered on ItemData. One constructor builds it from an ItemData and raw
 * values. The copy constructor duplicates every field from another ShopInfo, which is how
 * RetailerSelection extends an existing instance.
 */
package app.retailers;

public class ShopInfo extends ItemData {
    private final String deliveryInfo;
    private final int economyVisibility;
    private final int matchPercent;
    private final int economyPercent;
    private final int matchColor;
    private final int economyColor;

    /**
     * The argument order is matchPercent, matchColor, economyVisibility, economyPercent,
     * economyColor, which differs from the field order. Callers must match it.
     */
    public ShopInfo(ItemData itemData, String deliveryInfo, int matchPercent, int matchColor, int economyVisibility, int economyPercent, int economyColor) {
        // ItemData's own fields come from the passed itemData. The assignments below are made by
        // name, so only the parameter order matters to callers.
        super(itemData);
        this.deliveryInfo = deliveryInfo;
        this.economyVisibility = economyVisibility;
        this.matchPercent = matchPercent;
        this.economyPercent = economyPercent;
        this.matchColor = matchColor;
        this.economyColor = economyColor;
    }

    /**
     * All six fields are copied here. A new field must be added here as well as in the other
     * constructor, or copies and subclasses such as RetailerSelection would leave it at its
     * default.
     */
    public ShopInfo(ShopInfo shopInfo) {
        super(shopInfo);

        this.deliveryInfo = shopInfo.deliveryInfo;
        this.economyVisibility = shopInfo.economyVisibility;
        this.matchColor = shopInfo.matchColor;
        this.matchPercent = shopInfo.matchPercent;
        this.economyColor = shopInfo.economyColor;
        this.economyPercent = shopInfo.economyPercent;
    }

    public String getDeliveryInfo() {
        return deliveryInfo;
    }

    public int getEconomyColor() {
        return economyColor;
    }

    public int getEconomyPercent() {
        return economyPercent;
    }

    public int getEconomyVisibility() {
        return economyVisibility;
    }

    public int getMatchColor() {
        return matchColor;
    }

    public int getMatchPercent() {
        return matchPercent;
    }
}
