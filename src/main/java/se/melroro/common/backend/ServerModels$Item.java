package se.melroro.common.backend;

import java.util.List;

import org.joda.time.DateTime;

public class ServerModels$Item {
    public int id;
    public String text;
    public String searchedText;
    public boolean isChecked;
    public boolean isPermanent;
    public boolean isTaken;
    public DateTime addedAt;
    /**
     * A list of candidates kept beside the single matchingItem field.
     */
    public List<String> possibleMatches;
    public String knownItemText;
    public String matchingItem;
    public String matchingItemText;
    public String placeCategory;
    public String groupedText;
    public List<Integer> activeRecipesIds;
    public int listId;
    /**
     * Store, manual and grouped order each have their own index, so changing one leaves the others
     * unchanged.
     */
    public int storeSortIndex;
    public int manualSortIndex;
    public int groupedSortIndex;
    public int checkedAfterStart;
}
