/*
 * Base for work that FunctionTask runs off the main thread. execute runs in the background;
 * onSuccess, onError or onCancel report back afterwards, and target holds the fragment the
 * callbacks act on.
 */
package app.ui;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.core.Observable;

import se.melroro.MelroroApp;
import se.melroro.common.backend.Server;

public abstract class BackgroundAction {
    public Object target;
    public Listener listener;

    protected interface Listener {}

    public boolean isCancellable() {
        return false;
    }

    public abstract void execute() throws Server.LoginException;
    public abstract void onSuccess();

    public void onCancel() {
    }

    public void onError(Exception ex) {
    }

    public Observable getProgressDisplay() {
        return null;
    }

    /**
     * Both helpers cast target to Fragment, so target must be a fragment that is still attached.
     */
    protected Activity getTargetActivity() {
        return ((Fragment)target).getActivity();
    }

    protected MelroroApp getApp() {
        return (MelroroApp)((Fragment)target).getActivity().getApplication();
    }
}
