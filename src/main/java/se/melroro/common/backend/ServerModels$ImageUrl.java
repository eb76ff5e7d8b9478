package se.melroro.common.backend;

/**
 * Pairs a URL with the size variant it serves.
 */
public class ServerModels$ImageUrl {
	public String url;
	public ServerModels$ImageSize imageSize;
}
