package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$Items {
    public int hash;
    /**
     * Starts empty rather than null.
     */
    public List<ServerModels$Item> list = new ArrayList<>();
}
