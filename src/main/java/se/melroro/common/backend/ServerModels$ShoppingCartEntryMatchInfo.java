package se.melroro.common.backend;

public class ServerModels$ShoppingCartEntryMatchInfo {
	public ServerModels$ShoppingCartEntryMatchInfoReason reason;
}
