package se.melroro.common.backend;

import java.util.List;

import se.melroro.common.misc.Maybe;

public class ServerModels$StoreSearchResults {
    public Maybe query;
    public List<ServerModels$Store> stores;
}
