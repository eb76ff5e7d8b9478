package se.melroro.common.backend;

public enum ServerModels$ItemListSortOrder {
    /**
     * Unknown comes first, so it holds ordinal 0.
     */
    Unknown,
    Default,
    Date,
    Manual,
    Grouped,
    Store
}
