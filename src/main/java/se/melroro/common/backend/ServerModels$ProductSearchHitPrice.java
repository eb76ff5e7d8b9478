package se.melroro.common.backend;

import java.math.BigDecimal;

public class ServerModels$ProductSearchHitPrice {
    /**
     * The total sits beside the unit and container prices in productPrice.
     */
    public BigDecimal total;
    public ServerModels$ProductPrice productPrice;
}
