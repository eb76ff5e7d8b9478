package se.melroro.common.backend;

public class ServerModels$ItemRef {
    /**
     * Wraps a bare item id in an object.
     */
    public int id;
}
