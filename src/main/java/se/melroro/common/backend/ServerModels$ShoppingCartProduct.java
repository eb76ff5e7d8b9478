package se.melroro.common.backend;

public class ServerModels$ShoppingCartProduct {
	public String id;
	public String name;
	public ServerModels$ProductPrice price;
	public String containerSize;
	public String thumbnail;
	public String brand;
	public boolean outOfStock;
}
