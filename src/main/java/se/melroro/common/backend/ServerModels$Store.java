package se.melroro.common.backend;

public class ServerModels$Store {
	public int id;
	public String name;
	public boolean isAddedByUser;
    /**
     * Boxed, so distance can be null where an int would default to 0.
     */
    public Integer distance;
}
