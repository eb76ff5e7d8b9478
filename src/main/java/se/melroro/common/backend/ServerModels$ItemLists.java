package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ItemLists {
    /**
     * Package access here, unlike the public hash fields in the other list classes.
     */
    int hash;
    public List<ServerModels$ItemList> list = new ArrayList<>();
}
