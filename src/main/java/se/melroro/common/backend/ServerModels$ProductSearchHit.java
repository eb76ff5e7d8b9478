package se.melroro.common.backend;

public class ServerModels$ProductSearchHit {
	public String id;
	public String name;
	public int countNeeded;
	public String containerSize;
	public ServerModels$ProductSearchHitPrice price;
	public String thumbnail;
	public String brand;
	public boolean outOfStock;
}
