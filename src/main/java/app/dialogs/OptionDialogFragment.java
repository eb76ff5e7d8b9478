/*
 * Shows a two-choice dialog whose arguments and result travel as bundles made by JsonSerializer.
 * showDialog stores a DialogArgs as the fragment arguments, and onCreateView reads them to fill
 * the title, message, icon and two choices. Every way out (first choice, second choice, close
 * button, cancel) posts a DialogResult under the key "dialog_fragment" to the parent
 * FragmentManager. setResultListener decodes that bundle and passes it to a Releaser. A result
 * with neither flag set means the dialog was closed without a choice.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import app.binding.DetailBinding;
import app.ui.ThrottledClickListener;

import se.melroro.common.misc.JsonSerializer;
import se.melroro.common.misc.Releaser;
import se.melroro.common.misc.StringUtils;

public class OptionDialogFragment extends DialogFragment {
    private DetailBinding binding;

    /**
     * Posts to the parent FragmentManager, so the listener must be registered on the same manager
     * that was passed to showDialog.
     */
    private void chooseFirst() {
        dismiss();
        DialogResult result = new DialogResult();
        result.firstChosen = true;
        getParentFragmentManager().setFragmentResult("dialog_fragment", JsonSerializer.getInstance().toBundle(result));
    }

    private void chooseSecond() {
        dismiss();
        DialogResult result = new DialogResult();
        result.secondChosen = true;
        getParentFragmentManager().setFragmentResult("dialog_fragment", JsonSerializer.getInstance().toBundle(result));
    }

    private void close() {
        dismiss();
        DialogResult result = new DialogResult();
        getParentFragmentManager().setFragmentResult("dialog_fragment", JsonSerializer.getInstance().toBundle(result));
    }

    /**
     * Turns the bundle back into a DialogResult and releases it to the receiver.
     */
    private static void deliverResult(Releaser releaser, String requestKey, Bundle bundle) {
        DialogResult result = JsonSerializer.getInstance().fromBundle(bundle, DialogResult.class);
        releaser.releaseValue(result);
    }

    /**
     * All these dialogs share one result key, so one listener per manager serves them. Registering
     * again for the same key replaces the earlier listener, and results arrive only while the
     * owner is started.
     */
    public static void setResultListener(FragmentManager fragmentManager, LifecycleOwner owner, Releaser receiver) {
        fragmentManager.setFragmentResultListener("dialog_fragment", owner, (requestKey, bundle) -> deliverResult(receiver, requestKey, bundle));
    }

    public static void showDialog(FragmentManager manager, DialogArgs args, String tag) {
        OptionDialogFragment dialog = new OptionDialogFragment();
        dialog.setArguments(JsonSerializer.getInstance().toBundle(args));
        dialog.show(manager, tag);
    }

    /**
     * A back press or outside touch posts an empty result, so the receiver still gets an answer.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        DialogResult result = new DialogResult();
        getParentFragmentManager().setFragmentResult("dialog_fragment", JsonSerializer.getInstance().toBundle(result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogArgs args = JsonSerializer.getInstance().fromBundle(getArguments(), DialogArgs.class);
        // A non-dismissible dialog being restored after recreation closes itself and shows no view
        // instead of coming back.
        if (!args.dismissible && savedInstanceState != null) {
            dismiss();
            return null;
        }

        binding = DetailBinding.inflate(inflater, container, false);

        binding.closeButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::dismiss));

        binding.actionButton.setText(args.firstButton);
        binding.actionButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::chooseFirst));

        // The title text view holds the second choice's label and acts as its button.
        binding.titleText.setText(args.secondButton);
        binding.titleText.setOnClickListener(ThrottledClickListener.fromRunnable(this::chooseSecond));

        // Replaces the dismiss-only listener set above, so the close button also posts an empty
        // result.
        binding.closeButton.setOnClickListener(ThrottledClickListener.fromRunnable(this::close));

        binding.subtitle.setText(args.title);

        if (StringUtils.isNullOrEmpty(args.message))
            binding.detailText.setVisibility(View.GONE);
        else
            binding.detailText.setText(args.message);

        // An icon resource of 0 means no icon, and the icon view is then hidden.
        if (args.iconRes == 0) {
            binding.icon.setVisibility(View.GONE);
        } else {
            binding.icon.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), args.iconRes));
        }

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Sets width to 90% of screen width and -2 makes it use content height
        int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9);
        getDialog().getWindow().setLayout(width, -2);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Plain public fields so JsonSerializer can write them to the arguments bundle and read them
     * back.
     */
    public static class DialogArgs {
        public int iconRes;
        public String title;
        public String message;
        public String firstButton;
        public String secondButton;
        public boolean dismissible;
    }

    /**
     * At most one flag is set per result; both false means the dialog was closed or cancelled.
     */
    public static class DialogResult {
        public boolean firstChosen;
        public boolean secondChosen;
    }
}
