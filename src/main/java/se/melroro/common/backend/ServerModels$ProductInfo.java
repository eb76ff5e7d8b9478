package se.melroro.common.backend;

public class ServerModels$ProductInfo {
	public String name;
	public String brand;
	public ServerModels$ProductPrice price;
	public String containerSize;
	public String imageUrl;
	/**
	 * Full image and thumbnail URLs are kept as separate fields.
	 */
	public String thumbnailUrl;
	public String description;
	public String content;	
	public String nutrition;
	public String storage;
	public String origin;
	public String sourceUrl;
}
