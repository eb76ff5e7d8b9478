/*
 * Bottom sheet that asks for consent to the terms and privacy text and remembers acceptance for
 * the current day. showIfNeeded runs the callback at once when the stored date equals today.
 * Otherwise it shows the sheet with the callback held in onAccepted. Continue is enabled only with
 * both boxes checked. Accepting saves today's date, dismisses the sheet and runs the callback,
 * while Close dismisses it without running the callback.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.binding.ConsentDialogBinding;
import app.ui.ActivityHelper;
import app.ui.ThrottledClickListener;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import se.melroro.R;
import se.melroro.common.misc.Logging;

public class TermsFragment extends BottomSheetDialogFragment {
    private static final Logging.Logger log = new Logging.Logger("Grocerly.TermsFragment");

    private Runnable onAccepted;
    private ConsentDialogBinding binding;

    public TermsFragment() {

    }

    /**
     * Local calendar date in ISO year-month-day form. Comparing these strings makes acceptance
     * last until the day changes: a value saved on an earlier day no longer matches.
     */
    private static String todayIsoDate() {
        DateTime today = DateTime.now();
        return today.toString(ISODateTimeFormat.date());
    }

    private void onPrivacyChecked(CompoundButton button, boolean checked) {
        updateAcceptButton();
    }

    private void onTermsChecked(CompoundButton button, boolean checked) {
        updateAcceptButton();
    }

    private void accept() {
        // Without a callback nothing happens: no date is saved and the sheet stays open.
        if (onAccepted != null) {
            // Remember the day the terms were accepted
            SharedPreferences preferences = getActivity().getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("terms_accepted_at", todayIsoDate());
            // apply updates the in-memory preferences immediately and writes to disk in the
            // background.
            editor.apply();

            // The sheet is dismissed before the callback runs.
            dismiss();
            onAccepted.run();
        }
    }

    public static void showIfNeeded(FragmentActivity activity, Runnable onAccepted) {
        SharedPreferences preferences = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        String value = preferences.getString("terms_accepted_at", null);
        // A missing preference, or any date other than today, falls through to showing the sheet.
        if (value != null && value.equals(todayIsoDate())) {
            onAccepted.run();
            return;
        }

        TermsFragment fragment = new TermsFragment();
        fragment.onAccepted = onAccepted;
        fragment.show(activity.getSupportFragmentManager(), "TermsFragment");
    }

    private void updateAcceptButton() {
        // secondCheckBox is wired to the privacy handler and firstCheckBox to the terms handler.
        // Both must be checked.
        binding.continueButton.setEnabled(binding.secondCheckBox.isChecked() && binding.firstCheckBox.isChecked());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ConsentDialogBinding.inflate(inflater, container, false);

        // The text is HTML, and LinkMovementMethod makes its links tappable.
        binding.messageText.setText(Html.fromHtml(getString(R.string.terms_use_text)));
        binding.messageText.setMovementMethod(LinkMovementMethod.getInstance());
        ActivityHelper.underlineTextViewLinks(binding.messageText);

        binding.closeButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> dismiss()));
        binding.continueButton.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.ebgaramond_medium));
        binding.continueButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> accept()));

        binding.secondCheckBox.setOnCheckedChangeListener((button, checked) -> onPrivacyChecked(button, checked));
        binding.firstCheckBox.setOnCheckedChangeListener((button, checked) -> onTermsChecked(button, checked));

        // Initial state: disabled unless both boxes are already checked.
        updateAcceptButton();

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
