package cartdata;

import java.util.List;

import se.melroro.common.backend.ServerModels;

/**
 * The shopping cart as published by CartApi: the server's cart with local changes applied.
 */
public class CartSnapshot {
    public List<CartRow> entries;
    /**
     * ShoppingCart.price: currency and total.
     */
    public ServerModels.ShoppingCartPrice summary;
    /**
     * ShoppingCart.ignoredItems: list items without a cart entry.
     */
    public List<ServerModels.ItemRef> missingRefs;
}
