package se.melroro.common.backend;

public class ServerModels$ImageRef {
	public String url;
	public String format;
	/**
	 * Boxed, so width and height can be null when a size is absent.
	 */
	public Integer width;
	public Integer height;
}
