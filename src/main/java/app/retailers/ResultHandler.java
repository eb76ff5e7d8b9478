/*
 * Ignores whatever result an activity returns and always calls onSelectionDone(null) on the
 * fragment it was built with.
 */
package app.retailers;

import androidx.activity.result.ActivityResultCallback;

public final class ResultHandler implements ActivityResultCallback {

    public final BaseStoreFragment fragment;

    public ResultHandler(BaseStoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        BaseStoreFragment fragment = this.fragment;
        fragment.onSelectionDone(null);
    }
}
