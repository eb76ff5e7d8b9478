/*
 * Launch input for SelectStoreContract, which sends it as Gson JSON.
 */
package app.retailers;

import se.melroro.common.backend.ServerModels;

public class SelectStoreArgs {
    public int index;
    public String name;
    public ServerModels.ItemListSortOrder sortOrder;
}
