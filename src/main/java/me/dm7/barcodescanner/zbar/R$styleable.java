/*
 * Maps each BarcodeScannerView styling attribute to its position in the BarcodeScannerView array.
 * Each index constant points at the entry holding the matching R$attr value; for example, index 0
 * holds the borderAlpha value and index 11 holds the squaredFinder value.
 */
package me.dm7.barcodescanner.zbar;

public final class R$styleable
{
    public static final int BarcodeScannerView_borderAlpha = 0;
    public static final int BarcodeScannerView_borderColor = 1;
    public static final int BarcodeScannerView_borderLength = 2;
    public static final int BarcodeScannerView_borderWidth = 3;
    public static final int BarcodeScannerView_cornerRadius = 4;
    public static final int BarcodeScannerView_finderOffset = 5;
    public static final int BarcodeScannerView_laserColor = 6;
    public static final int BarcodeScannerView_laserEnabled = 7;
    public static final int BarcodeScannerView_maskColor = 8;
    public static final int BarcodeScannerView_roundedCorner = 9;
    public static final int BarcodeScannerView_shouldScaleToFill = 10;
    public static final int BarcodeScannerView_squaredFinder = 11;
    /**
     * The order of these entries must match the index constants above, so the two must be changed
     * together.
     */
    public static final int[] BarcodeScannerView = { 2130968734, 2130968735, 2130968736, 2130968739, 2130968961, 2130969097, 2130969277, 2130969278, 2130969384, 2130969596, 2130969626, 2130969661 };
}
