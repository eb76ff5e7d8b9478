/*
 * Adapts Android's three-method TextWatcher to one Releaser callback, so callers see only the
 * finished text after each edit.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import se.melroro.common.misc.Releaser;

/**
 * A TextWatcher that passes the new text to one callback after each change.
 */
public class TextWatcherAdapter implements TextWatcher {
    private final Releaser<String> onChanged;

    public TextWatcherAdapter(Releaser<String> onChanged) {
        this.onChanged = onChanged;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit, so typing a word releases the text once per character.
        onChanged.releaseValue(s.toString());
    }
}
