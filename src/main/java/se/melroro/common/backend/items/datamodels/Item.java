/*
 * Holds a shopping-list item, with server fields alongside *_local counterparts. ItemsStream
 * filters on listId_local, text_local, isTaken_local and isPermanent_local, and sorts on id_local,
 * manualSortIndex_local, defaultSortIndex, groupedSortIndex and addedAt. @Keep stops code
 * shrinking from removing the class or renaming its fields, which its JSON handling relies on.
 */
package se.melroro.common.backend.items.datamodels;

import androidx.annotation.Keep;

import java.util.List;

import org.joda.time.DateTime;

import se.melroro.common.backend.ServerModels;

@Keep
public class Item {
    /**
     * Compared with the ids in store-sort data, while id_local keys ItemsStream's order map.
     */
    public int id;
    public long id_local;
    public String barcode;
    public String text;
    /**
     * Items whose text_local is null are left out of every emission.
     */
    public String text_local;
    public String matchingItemText;
    public String knownItemText;
    public String groupedText;
    public String searchedText;
    public String voiceSearchText;
    public String placeCategory;
    public ServerModels.BarcodeType barcodeType;
    public String matchingItem;
    public String matchingItem_local;
    public boolean isChecked;
    public boolean isChecked_local;
    public ServerModels.ItemCheckedReason checkedReason_local;
    public int checkedAfterStart;
    /**
     * Defaults to Unknown when no source is set.
     */
    public ServerModels.ItemSource source = ServerModels.ItemSource.Unknown;
    public List<ServerModels.Net> networks;
    public List<Integer> activeRecipeIds;
    public int manualSortIndex;
    public int manualSortIndex_local;
    public int defaultSortIndex;
    public int groupedSortIndex;
    public DateTime addedAt;
    public long addedAt_local;
    public boolean isTaken;
    /**
     * With isPermanent_local, decides whether hideTaken hides the item.
     */
    public boolean isTaken_local;
    public boolean isPermanent;
    public boolean isPermanent_local;
    public long checkedAt_local;
    public double checked_latitude;
    public double checked_longitude;
    public int checked_position_accuracy;
    public int listId;
    public int listId_local;
    public List<String> possibleMatches;
    public int manuallySelectedStoreId;
    public int steps;
}
