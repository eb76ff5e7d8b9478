package se.melroro.common.backend;

public class ServerModels$ProductSearchFacet {
    public String id;
    public String name;
    public boolean used;
}
