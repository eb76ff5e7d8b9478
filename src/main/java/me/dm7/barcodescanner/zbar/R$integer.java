/*
 * Holds integer resource identifiers for the viewfinder border length and width.
 */
package me.dm7.barcodescanner.zbar;

public final class R$integer
{
    public static final int viewfinder_border_length = 2131427400;
    public static final int viewfinder_border_width = 2131427401;
}
