// Stand-in for the zbar decoder's Java wrapper (net.sourceforge.zbar, shipped with native code in the
// me.dm7.barcodescanner:zbar AAR), which needs a device's native library. See ImageScanner.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
