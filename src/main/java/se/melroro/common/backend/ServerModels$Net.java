package se.melroro.common.backend;

public class ServerModels$Net {
	public int level;
	public String id;
}
