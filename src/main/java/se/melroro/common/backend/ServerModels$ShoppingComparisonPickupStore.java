package se.melroro.common.backend;

public class ServerModels$ShoppingComparisonPickupStore {
    public ServerModels$ShoppingComparisonRetailer retailer;
    public ServerModels$Store store;
}
