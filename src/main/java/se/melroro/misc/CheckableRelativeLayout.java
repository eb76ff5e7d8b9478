/*
 * A RelativeLayout that keeps its own checked state and mirrors it onto a child CheckBox with id
 * checkbox, so the whole row acts as one checkable unit.
 */
package se.melroro.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.applovin.sdk.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    boolean checked;

    private CheckBox checkBox;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // The child is looked up lazily and cached once found. While it is absent, the lookup
        // repeats on every call and only the field changes.
        if (checkBox != null || (checkBox = this.<CheckBox>findViewById(R.id.checkbox)) != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
