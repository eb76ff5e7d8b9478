/*
 * Serialized record of one ad unit's last display time, last index and total count.
 */
package se.melroro.ads;

import androidx.annotation.Keep;

import org.joda.time.DateTime;

@Keep
public class AdUnitData {
    // CHECKSTYLE:OFF
    public String adUnitId;
    public DateTime lastShownAt;
    public int lastShownIndex;
    public int totalCount;
    // CHECKSTYLE:ON
}
