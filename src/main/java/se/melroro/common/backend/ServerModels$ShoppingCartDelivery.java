package se.melroro.common.backend;

import org.joda.time.DateTime;

public class ServerModels$ShoppingCartDelivery {
    public DateTime earliestAt;
}
