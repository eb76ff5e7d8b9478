package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ShoppingComparison {
    public String postalCode;
    public List<ServerModels$ShoppingComparisonRetailer> retailers;
    public List<ServerModels$ShoppingComparisonPickupStore> pickupStores;

    /**
     * retailers and pickupStores start empty; postalCode stays null until it is set.
     */
    public ServerModels$ShoppingComparison() {
        retailers = new ArrayList<>();
        pickupStores = new ArrayList<>();
    }
}
