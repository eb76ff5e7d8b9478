package productinfo;

/**
 * What the product-info dialog needs to ask the server about one product. Carried as JSON, so
 * renaming a field changes its key.
 */
public class ProductInfoInput {
    /**
     * The retailer id, as in the server path.
     */
    public String accountId;
    /**
     * The retailer's display name.
     */
    public String storeKey;
    public String productId;
    /**
     * The country code of a delivery cart.
     */
    public String sourceName;
    /**
     * The postal code of a delivery cart.
     */
    public String sourceId;
    /**
     * The pickup store id, or null for delivery.
     */
    public Integer variantId;
    public String currency;
}
