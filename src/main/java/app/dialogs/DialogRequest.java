/*
 * Bundles what a dialog needs to attach to its caller: a host activity or a target fragment, a
 * request code, an analytics tag and an optional extra object. The activity constructor leaves
 * fragment null, and the fragment constructors leave host null. getHostActivity prefers the stored
 * host and otherwise asks the fragment for its current activity.
 */
package app.dialogs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class DialogRequest {
    private FragmentActivity host;
    private Fragment fragment;
    private int requestCode;
    private String tag;
    /**
     * Set only by the four-argument constructor and null otherwise; CalendarDialogFragment stores
     * its listener here.
     */
    private Object extra;

    public DialogRequest(FragmentActivity host, int requestCode, String tag) {
        this.requestCode = requestCode;
        this.tag = tag;
        this.host = host;
    }

    public DialogRequest(Fragment fragment, int requestCode, String tag) {
        this.requestCode = requestCode;
        this.tag = tag;
        this.fragment = fragment;
    }

    public DialogRequest(Fragment fragment, int requestCode, String tag, Object extra) {
        this.requestCode = requestCode;
        this.tag = tag;
        this.fragment = fragment;
        this.extra = extra;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Object getExtra() {
        return extra;
    }

    public FragmentActivity getHostActivity() {
        // The fragment's activity is looked up at call time, so a recreated activity is returned;
        // a detached fragment yields null.
        return this.host != null ? this.host : fragment.getActivity();
    }

    /**
     * Null for requests built with an activity; the dialogs' show methods check for this and
     * return without showing.
     */
    public Fragment getTargetFragment() {
        return fragment;
    }

    public String getTag() {
        return tag;
    }
}
