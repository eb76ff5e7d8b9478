package se.melroro.common.backend;

import java.util.ArrayList;
import java.util.List;

public class ServerModels$UserLinks {
    public int hash;
    public List<ServerModels$UserLink> list = new ArrayList<>();
}
