/*
 * Identity check that DiffCallback uses to match old and new items.
 */
package app.ui;

public interface DiffItem {
    boolean isSameAs(DiffItem cmp);
}
