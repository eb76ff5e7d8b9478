package app.cart;

/**
 * Launch payload for the cart screen, carried as JSON in the ".input" intent extra.
 */
public class CartInput {
    public int quantity;
    public String ingredientName;
    public String unit;
    public String brand;
    public String store;
    public String note;
    public boolean checked;
    public Integer category;
    public String priority;
}
