package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ShoppingCart {
    public String postalCode;
    public List<ServerModels$ShoppingCartEntry> entries;
    public List<ServerModels$ItemRef> ignoredItems;
    public ServerModels$ShoppingCartPrice price;
    public ServerModels$ShoppingCartDelivery delivery;

    /**
     * entries and ignoredItems start empty; price and delivery stay null until they are set.
     */
    public ServerModels$ShoppingCart() {
        entries = new ArrayList<>();
        ignoredItems = new ArrayList<>();
    }
}
