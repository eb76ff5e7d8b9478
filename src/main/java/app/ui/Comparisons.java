/*
 * Three-way comparison of ints and floats that gives -1, 0 or 1; a NaN float on either side yields
 * 1.
 */
package app.ui;

public abstract class Comparisons {
    public static int compareInts(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int compareFloats(float a, float b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
