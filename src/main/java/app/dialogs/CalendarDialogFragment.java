/*
 * Shows a calendar in a cancelable dialog and passes the day the user selects to a
 * CalendarListener, then closes. Callers build a DialogRequest with createRequest and pass it to
 * show. createRequest finds any instance already added under the fixed tag and points its target
 * fragment and listener at the new caller. show reads the listener from the request's extra.
 * Selection and cancel are reported to analytics under the request's tag.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.ActivityHelper;

import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class CalendarDialogFragment extends DialogFragment {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.CalendarDialogFragment");
    /**
     * Set by show from the request extra or by createRequest; called on each date selection.
     */
    private CalendarListener listener;
    private String tag;

    /**
     * Does nothing when the target fragment is missing or no longer added. The request extra must
     * be a CalendarListener or the cast fails. The fixed tag lets createRequest find this instance
     * again.
     */
    public static void show(DialogRequest request) {
        if (request.getTargetFragment() == null || !request.getTargetFragment().isAdded()) {
            return;
        }

        LOG.info("Show");
        CalendarDialogFragment dialog = new CalendarDialogFragment();
        dialog.listener = (CalendarListener) request.getExtra();
        dialog.tag = request.getTag();
        dialog.setTargetFragment(request.getTargetFragment(), request.getRequestCode());
        dialog.show(request.getTargetFragment().getActivity().getSupportFragmentManager(), "CalendarDialogFragment");
    }

    /**
     * The request code is always 0; an instance already on screen gets the new target and listener
     * so its callbacks reach the current caller.
     */
    public static DialogRequest createRequest(Fragment targetFragment, CalendarListener listener, String tag) {
        FragmentManager fragmentManager = targetFragment.getActivity().getSupportFragmentManager();
        CalendarDialogFragment fragmentFound = (CalendarDialogFragment) fragmentManager.findFragmentByTag("CalendarDialogFragment");
        if (fragmentFound != null) {
            LOG.info("Target fragment created");
            fragmentFound.setTargetFragment(targetFragment, 0);
            fragmentFound.listener = listener;
        }
        return new DialogRequest(targetFragment, 0, tag, listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("onCreate");
    }

    @Override
    public void onDestroyView() {
        LOG.info("onDestroyView");
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOG.info("onCreateDialog");
        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Calendar, tag);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_calendar, null);

        // Date selection
        CalendarView calendarView = view.findViewById(R.id.calendar_view);
        // Every change of the selected day reports "ok", calls the listener with CalendarView's
        // zero-based month (March gives 2) and then closes. Dismissal allows state loss and only
        // happens while the fragment is still active.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Calendar, tag, "ok");
                listener.onDatePicked(year, month, dayOfMonth);
                if (ActivityHelper.isFragmentActive(CalendarDialogFragment.this)) {
                    dismissAllowingStateLoss();
                }
            }
        });

        builder.setView(view);
        // Back or an outside tap cancels, which is reported as "cancel" and does not call the
        // listener.
        builder.setCancelable(true);

        // Track cancel
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Calendar, tag, "cancel");
            }
        });

        return builder.create();
    }

    /**
     * Receives the year, the zero-based month and the day of the month as CalendarView reports
     * them.
     */
    public interface CalendarListener {
        void onDatePicked(int year, int month, int day);
    }

}
