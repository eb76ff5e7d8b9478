/*
 * Plain Gson-mapped record of the one cart saved after a list is completed; a new instance has
 * pending false and null references, and CompletedCheckoutManager saves such an instance to clear
 * the cart.
 */
package se.melroro.shopping.clean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

// Serialized names keep the keys of the stored cart file
class CartData {
	@SerializedName("d")
	public String listName;
	@SerializedName("c")
	public String storeName;
	@SerializedName("e")
	public String deliveryAddress;
	@SerializedName("f")
	public String deliveryNote;
	@SerializedName("g")
	public Integer deliverySlot;
	@SerializedName("h")
	public List items;
	@SerializedName("b")
	public int storeId;
	@SerializedName("a")
	public boolean pending;

	CartData() {
	}
}
