package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$Stores {
    public int hash;
    public List<ServerModels$Store> list = new ArrayList<>();
}
