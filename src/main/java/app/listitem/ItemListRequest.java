/*
 * Plain request fields, serialized to JSON when the visit screen is launched.
 */
package app.listitem;

import se.melroro.common.backend.ServerModels;

public class ItemListRequest {
    public int listId;
    public ServerModels.ItemListSortOrder sortOrder;
    public int page;
    public String query;
}
