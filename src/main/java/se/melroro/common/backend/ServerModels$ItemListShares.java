package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$ItemListShares {
    /**
     * Package access here, unlike the public hash fields in the other list classes.
     */
    int hash;
    public List<ServerModels$ItemListShare> list = new ArrayList<>();
}
