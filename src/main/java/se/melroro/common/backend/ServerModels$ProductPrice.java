package se.melroro.common.backend;

import java.math.BigDecimal;

public class ServerModels$ProductPrice {
	/**
	 * BigDecimal keeps decimal prices exact, unlike float or double.
	 */
	public BigDecimal unitPrice;
	public String unit;
	public BigDecimal containerPrice;
}
