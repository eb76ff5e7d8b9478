/*
 * Shared state of every ad row size: its list position and loaded native ad, both copied, along
 * with the type, by the copy constructor.
 */
package se.melroro.recipebox;

import com.google.android.gms.ads.nativead.NativeAd;

public abstract class NativeAdItem extends ListItem {

    public int position;
    public NativeAd nativeAd;

    public NativeAdItem(ItemType type) {
        super(type);
    }

    public NativeAdItem(NativeAdItem item) {
        this(item.type);

        position = item.position;
        nativeAd = item.nativeAd;
    }
}
