package se.melroro.common.backend;

import java.math.BigDecimal;

public class ServerModels$ShoppingCartPrice {
    public String currency;
    /**
     * Amounts are BigDecimal, with a single currency for all of them.
     */
    public BigDecimal products;
    public BigDecimal discounts;
    public BigDecimal shipping;
    public BigDecimal total;
}
