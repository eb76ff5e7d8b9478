package cartdata;

import se.melroro.common.backend.ServerModels;

/**
 * One cart entry as shown: the server's entry with the local changes not yet confirmed by the
 * server. A plain value class, so it can travel as JSON (AlternativesInput.filter).
 */
public class CartRow {
    public ServerModels.ShoppingCartEntry entry;
    /**
     * The product picked locally and not yet in entry.product, or null.
     */
    public ServerModels.ProductSearchHit hit;
    /**
     * The local count: entry.count, or the pending count while a change waits.
     */
    public int count;
    /**
     * The id of the product in effect: hit.id if picked, else entry.product.id (null without).
     */
    public String subtitle;
}
