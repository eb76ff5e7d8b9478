package se.melroro.common.backend;

public class ServerModels$Image {
	public String fileExtension;
	/**
	 * Raw image data held in memory together with its extension and etag.
	 */
	public byte[] bytes;
	public String etag;
}
