/*
 * Cart screen launch parameters, sent as JSON in the intent and rebuilt by CartViewModelFactory.
 */
package app.cart;

public class CartInput {
    public int customerId;
    public String retailerName;
    public String postalCode;
    public String countryCode;
    public String listName;
    public String note;
    public boolean checked;
    public Integer storeId;
    public String storeName;
}
