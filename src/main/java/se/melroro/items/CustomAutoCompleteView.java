package se.melroro.items;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * The item text field with suggestions. It reports the Back key that hides the keyboard, which a
 * plain text field never sees.
 */
public class CustomAutoCompleteView extends AppCompatAutoCompleteTextView {

    public interface KeyboardDismissListener {
        void onDismiss();
    }

    private KeyboardDismissListener keyboardDismissListener;

    public CustomAutoCompleteView(Context context) {
        super(context);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyboardDismissedListener(KeyboardDismissListener listener) {
        keyboardDismissListener = listener;
    }

    /**
     * Back arrives here before the keyboard closes; the key itself is left to the keyboard.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardDismissListener != null) {
            keyboardDismissListener.onDismiss();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void clearText() {
        setText("");
    }

    public void closeSuggestions() {
        dismissDropDown();
    }

    public void closeDropDown() {
        dismissDropDown();
    }

    public void hideDropDown() {
        dismissDropDown();
    }
}
