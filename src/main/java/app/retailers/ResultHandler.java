package app.retailers;

import androidx.activity.result.ActivityResultCallback;

/**
 * Every activity result ends in onSelectionDone(null), so the result's content never reaches the
 * fragment.
 */
public final class ResultHandler implements ActivityResultCallback {

    public final BaseStoreFragment fragment;

    public ResultHandler(BaseStoreFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        BaseStoreFragment fragment = this.fragment;
        // Runs before onSelectionDone, so an exception thrown here skips it.
        android.support.v4.media.session.b_2.a(result);
        fragment.onSelectionDone(null);
    }
}
