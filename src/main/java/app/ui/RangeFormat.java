/*
 * Turns an exact amount or a min/max range into text, treating zero as unset, and an exact amount
 * wins over the range. With amount 0, max 5 and min 2 it gives "2-5"; min 3 alone gives "3+", and
 * max 10 alone gives "<10". When all three are zero it returns an empty string and skips the
 * format resource.
 */
package app.ui;

import android.content.Context;

public abstract class RangeFormat {

    public static String formatRange(Context context, int amount, int amountMax, int amountMin) {
        String resultString = "";

        if (amount != 0) {
            resultString = Integer.toString(amount);
        }
        else if (amountMin != 0 && amountMax != 0) {
            resultString = Integer.toString(amountMin) + "-" + Integer.toString(amountMax);
        }
        else if (amountMin != 0) {
            resultString = Integer.toString(amountMin) + "+";
        }
        else if (amountMax != 0) {
            resultString = "<" + Integer.toString(amountMax);
        }

        if (resultString.length() != 0) {
            resultString = String.format(context.getString(R.string.special_format_range), resultString);
        }

        return resultString;
    }
}
