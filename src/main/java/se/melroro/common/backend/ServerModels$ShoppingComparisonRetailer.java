package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ShoppingComparisonRetailer {
    public ServerModels$ShoppingComparisonRetailerInfo retailerInfo;
    public ServerModels$ShoppingComparisonDeliveryInfo deliveryInfo;
    public int foundCount;
    public int searchCount;
    /**
     * Lists, so one retailer can hold several values and several tags.
     */
    public List<ServerModels$ShoppingComparisonValue> comparisonValues;
    public List<ServerModels$ShoppingComparisonTag> comparisonTags;
}
