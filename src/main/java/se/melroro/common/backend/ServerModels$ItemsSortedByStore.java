package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ItemsSortedByStore {
    /**
     * Both id lists start empty, never null, on a new instance.
     */
    public List<Integer> unknownItems = new ArrayList<>();
    public List<Integer> sortedItems = new ArrayList<>();
}
