/*
 * Holds color resource identifiers for the viewfinder border, laser and mask.
 */
package me.dm7.barcodescanner.zbar;

public final class R$color
{
    public static final int viewfinder_border = 2131100482;
    public static final int viewfinder_laser = 2131100483;
    public static final int viewfinder_mask = 2131100484;
}
