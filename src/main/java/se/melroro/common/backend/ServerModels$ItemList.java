package se.melroro.common.backend;

public class ServerModels$ItemList {
    public int id;
    public String name;
    public boolean isPrivate;
    public boolean isSharedToMe;
    public boolean isDefault;
    public int sortByStoreId;
    public ServerModels$ItemListSortOrder sortOrder;
    public boolean manualSortOrderIsGrouped;

    /**
     * Returns name as it is, which is null when no name is set.
     */
    @Override
    public String toString() {
        return name;
    }
}
