/*
 * Holds integer attribute identifiers for the barcode scanner view's styling options, such as
 * border, laser, mask and finder settings, for code that reads those attributes.
 */
package me.dm7.barcodescanner.zbar;

public final class R$attr
{
    public static final int borderAlpha = 2130968734;
    public static final int borderColor = 2130968735;
    public static final int borderLength = 2130968736;
    public static final int borderWidth = 2130968739;
    public static final int cornerRadius = 2130968961;
    public static final int finderOffset = 2130969097;
    public static final int laserColor = 2130969277;
    public static final int laserEnabled = 2130969278;
    public static final int maskColor = 2130969384;
    public static final int roundedCorner = 2130969596;
    public static final int shouldScaleToFill = 2130969626;
    public static final int squaredFinder = 2130969661;
}
