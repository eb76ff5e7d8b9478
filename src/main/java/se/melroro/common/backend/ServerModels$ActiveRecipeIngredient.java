package se.melroro.common.backend;

public class ServerModels$ActiveRecipeIngredient {
    public String text;
    public boolean selected;
    /**
     * Boxed Integer, so the id can be null, which an int field could not hold.
     */
    public Integer itemId;
}
