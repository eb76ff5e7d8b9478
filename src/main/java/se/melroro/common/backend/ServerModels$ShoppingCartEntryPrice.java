package se.melroro.common.backend;

import java.math.BigDecimal;

public class ServerModels$ShoppingCartEntryPrice {
    public BigDecimal total;
}
