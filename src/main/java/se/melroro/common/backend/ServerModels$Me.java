package se.melroro.common.backend;

public class ServerModels$Me {
	/**
	 * Carries its own hash, as the list data sets do.
	 */
	public int hash;
	public boolean isAdmin;
	public boolean hasPremium;
}
