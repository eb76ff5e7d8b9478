package se.melroro.common.backend;

public class ServerModels$Tag {
	public String text;
}
