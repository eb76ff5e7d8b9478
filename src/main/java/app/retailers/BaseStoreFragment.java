/*
 * Shared base for the store-selection fragments. It gets the activity-scoped SelectStoreViewModel
 * and registers two result launchers. It also observes the view model's store-add status: present
 * events can show an error, a cancelable progress dialog or a toast, and an empty status dismisses
 * the dialog. Subclasses call resultLauncher and storeLauncher from their click handlers, and a
 * successful cart result finishes the host activity. It also offers a postal-code dialog that
 * writes a non-blank code back to the view model.
 */
package app.retailers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.cart.ActivityResult;
import app.cart.ShoppingCartContract;
import app.dialogs.ProgressDialogFragment;
import app.listitem.VisitResult;
import app.listitem.VisitIntentFactory;
import app.ui.ActivityHelper;
import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Maybe;

public class BaseStoreFragment extends Fragment {
    protected SelectStoreViewModel viewModel;
    protected ActivityResultLauncher resultLauncher;
    protected ActivityResultLauncher storeLauncher;
    /**
     * Set by showProgress and cleared by dismissProgress; null before the first progress dialog
     * and after one is dismissed.
     */
    private ProgressDialogFragment progressDialog;

    private void showError(Exception error) {
        ActivityHelper.showServerError(getActivity(), error);
    }

    private void showProgress(ListSummary callbacks, Integer messageId) {
        // Cancelling the dialog calls cancelSearch on the view model; the label shown comes from
        // the same event object.
        progressDialog = ActivityHelper.showCancelableFragmentProgress(getActivity(), messageId, callbacks.getLabel(), viewModel::cancelSearch);
    }

    private void showMessage(CharSequence message) {
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
        // A done message also ends the search through cancelSearch, the same call the progress
        // dialog makes when it is cancelled.
        viewModel.cancelSearch();
    }

    /**
     * Each of the three parts is checked on its own, so one event can show an error, open a
     * progress dialog and show a toast, in that order.
     */
    private void observeEvents(ListSummary callbacks) {
        callbacks.getOwner().ifPresent(this::showError);
        callbacks.getItems().ifPresent(messageId -> showProgress(callbacks, messageId));
        callbacks.getDone().ifPresent(this::showMessage);
    }

    private void dismissProgress() {
        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws after
        // the activity has saved its state; a dialog that is no longer active stays in the field
        // and is checked again on the next empty status.
        if (progressDialog != null && ActivityHelper.isFragmentActive(progressDialog)) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    private<T> void observeState(Maybe<T> stateValue) {
        // The present value is cast to ListSummary without a check; an absent value is what closes
        // any open progress dialog.
        stateValue.ifPresent(eventsCallbacks -> observeEvents((ListSummary) eventsCallbacks))
                .ifAbsent(this::dismissProgress);
    }

    private void handleResult(ActivityResult result) {
        // Only a successful cart result closes the screen; otherwise the user stays on the store
        // list.
        if (result.success) {
            getActivity().finish();
        }
    }

    public void onSelectionDone(VisitResult result) {
        getActivity().finish();
    }

    protected void showPostalCodeDialog() {
        Analytics.getInstance().onModalShown(Analytics.ModalType.ChangePostalCode);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_change_postal_code_title);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(R.layout.dialog_edit_postal_code, null);
        final EditText input = (EditText) view.findViewById(R.id.postal_code);
        input.setText(viewModel.getPostalCode());
        input.requestFocus();

        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.ChangePostalCode, "ok");
                String newPostalCode = input.getText().toString().trim();
                // Input is trimmed first, so a blank or whitespace-only entry closes the dialog
                // without changing the stored postal code.
                if (newPostalCode.length() == 0) {
                    return;
                }
                viewModel.updatePostalCode(newPostalCode);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.ChangePostalCode, "cancel");
            }
        });

        Dialog dialog = builder.create();
        // Asks for the soft keyboard to open with the dialog, so the pre-filled, focused field can
        // be edited at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoping to the activity rather than the fragment gives every fragment of this activity
        // the same view model, built by ViewModelFactory from the activity's intent.
        viewModel = ViewModelProviders.of(getActivity(), new ViewModelFactory(getActivity(), getActivity().getIntent())).get(SelectStoreViewModel.class);
        // Observed with the fragment's own lifecycle rather than a view lifecycle, so the status
        // is followed for as long as the fragment lives.
        viewModel.getStoreAddStatus().observe(this, this::observeState);

        // Both launchers are registered in onCreate because the Activity Result API requires
        // registration before the fragment is started.
        resultLauncher = registerForActivityResult(new ShoppingCartContract(), this::handleResult);

        storeLauncher = registerForActivityResult(new VisitIntentFactory(), new ResultHandler(this));
    }
}
