package se.melroro.common.backend;

public enum ServerModels$ItemSource {
    /**
     * Unknown comes first at ordinal 0; the other values name input channels.
     */
    Unknown,
    Voice,
    Manual,
    AutoComplete,
    Favorite,
    Ingredient,
    Barcode
}
