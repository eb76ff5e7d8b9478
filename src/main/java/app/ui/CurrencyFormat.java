/*
 * Formats BigDecimal amounts with the default locale's currency format, either without a currency
 * symbol or with one the caller supplies. Whole amounts drop their fraction digits, while other
 * amounts keep the locale's default digit count and are rounded by the formatter beyond it.
 */
package app.ui;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import se.melroro.common.misc.StringUtils;

public abstract class CurrencyFormat {

    public static String formatCurrency(BigDecimal amount) {
        DecimalFormat dfc = (DecimalFormat)NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = dfc.getDecimalFormatSymbols();
        symbols.setCurrencySymbol("");
        dfc.setDecimalFormatSymbols(symbols);

        int decimals = countDecimals(amount);
        if (decimals == 0) {
            dfc.setMaximumFractionDigits(0);
        }

        String amountString = StringUtils.trimAndStripNbsp(dfc.format(amount));
        // Whole amounts get a ":-" suffix, so 25.00 strips to 25 with scale 0 and prints as the
        // number followed by ":-".
        if (countDecimals(amount) == 0) {
            amountString += ":-";
        }

        return amountString;
    }

    public static String formatCurrencyWithSymbol(BigDecimal amount, String symbol) {
        DecimalFormat dfc = (DecimalFormat)NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = dfc.getDecimalFormatSymbols();
        symbols.setCurrencySymbol(symbol);
        dfc.setDecimalFormatSymbols(symbols);

        int decimals = countDecimals(amount);
        if (decimals == 0) {
            dfc.setMaximumFractionDigits(0);
        }

        return dfc.format(amount).trim();
    }

    public static int countDecimals(BigDecimal amount) {
        // The scale after stripping trailing zeros counts the real decimals, so 12.50 gives 1, and
        // 1200 strips to scale -2, which is clamped to 0.
        return Math.max(0, amount.stripTrailingZeros().scale());
    }
}
