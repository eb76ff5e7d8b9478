package se.melroro.common.backend;

import java.util.List;

public class ServerModels$ShoppingCartEntry {
    public String id;
    public ServerModels$ShoppingCartEntryPrice price;
    public ServerModels$ShoppingCartProduct product;
    /**
     * One entry can refer to several list items.
     */
    public List<ServerModels$ItemRef> items;
    public int count;
    public ServerModels$ShoppingCartEntryMatchInfo matchInfo;    
}
