/*
 * Serializable holder for a list of per-ad-unit records, kept intact by @Keep.
 */
package se.melroro.ads;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class AdFrequencyData {
    public List<AdUnitData> adUnitData = new ArrayList<>();
}
