/*
 * Launch data for the checkout, carried as Gson JSON; productNames maps product ids to the names
 * shown in failure warnings.
 */
package se.melroro.shopping.checkout;

import java.util.List;
import java.util.Map;

public class CheckoutInput {
    public int listId;
    public String storeName;
    public String accountId;
    public String chainId;
    public Integer storeId;
    public String listName;
    public boolean showLoginHint;
    public List products;
    public Map productNames;
}
