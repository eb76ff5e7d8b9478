package layout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.c0_2;

public abstract class BaseConstraintLayout extends ConstraintLayout implements c0_2 {
    protected BaseConstraintLayout() {
        super(null, null);
    }

    /**
     * This static flag is shared by every subclass.
     */
    public static boolean debugEnabled = false;
}
