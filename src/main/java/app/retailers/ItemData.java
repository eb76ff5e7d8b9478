/*
 * Carries one retailer's id, name, selectability, disabled message, disclaimer flag and three
 * badge visibilities for the shopping list rows. The copy constructor lets ItemWithNote rebuild an
 * existing instance with an image URL added, and ShoppingListAdapter reads the getters to choose
 * each row's look and tap action.
 */
package app.retailers;

/**
 * One retailer's display fields. All of them are final and set only by a constructor.
 */
public class ItemData {

    private final String retailerId;
    private final String retailerName;
    private final boolean selectable;
    private final String disabledMessage;
    private final boolean showAffiliateDisclaimer;
    private final int bestMatchVisibility;
    private final int lowestPriceVisibility;
    private final int earliestDeliveryVisibility;

    /**
     * ShoppingListAdapter passes bestMatchVisibility, lowestPriceVisibility and
     * earliestDeliveryVisibility straight to setVisibility, so they must hold View visibility
     * constants.
     */
    public ItemData(String retailerId, String retailerName, boolean selectable, String disabledMessage, boolean showAffiliateDisclaimer, int bestMatchVisibility, int lowestPriceVisibility, int earliestDeliveryVisibility) {
        this.retailerId = retailerId;
        this.retailerName = retailerName;
        this.selectable = selectable;
        this.disabledMessage = disabledMessage;
        this.showAffiliateDisclaimer = showAffiliateDisclaimer;
        this.bestMatchVisibility = bestMatchVisibility;
        this.lowestPriceVisibility = lowestPriceVisibility;
        this.earliestDeliveryVisibility = earliestDeliveryVisibility;
    }

    /**
     * Copies each field from item, so the new instance matches it exactly; a null item throws
     * NullPointerException on the first field read.
     */
    public ItemData(ItemData item) {
        this.retailerId = item.retailerId;
        this.retailerName = item.retailerName;
        this.selectable = item.selectable;
        this.disabledMessage = item.disabledMessage;
        this.showAffiliateDisclaimer = item.showAffiliateDisclaimer;
        this.bestMatchVisibility = item.bestMatchVisibility;
        this.lowestPriceVisibility = item.lowestPriceVisibility;
        this.earliestDeliveryVisibility = item.earliestDeliveryVisibility;
    }

    public int getBestMatchVisibility() {
        return bestMatchVisibility;
    }

    public int getEarliestDeliveryVisibility() {
        return earliestDeliveryVisibility;
    }

    public String getRetailerId() {
        return retailerId;
    }

    public int getLowestPriceVisibility() {
        return lowestPriceVisibility;
    }

    /**
     * ShoppingListAdapter hands this message to onRetailerInfo when an unselectable row or its
     * action button is tapped; selectable rows never use it.
     */
    public String getDisabledMessage() {
        return disabledMessage;
    }

    public String getRetailerName() {
        return retailerName;
    }

    /**
     * Decides which branch ShoppingListAdapter binds: true gives an image or name with a select
     * tap, false gives an orange name, an action button and the disabled message.
     */
    public boolean isSelectable() {
        return selectable;
    }

    public boolean isShowAffiliateDisclaimer() {
        return showAffiliateDisclaimer;
    }
}
