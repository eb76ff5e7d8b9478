/*
 * Abstract ConstraintLayout base that also implements NestedScrollingParent3, with a shared static
 * debug flag that defaults to false.
 */
package layout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
    protected BaseConstraintLayout() {
        super(null, null);
    }

    public static boolean debugEnabled = false;
}
