/*
 * Shows a help layout as a Material bottom sheet. showHelp creates the fragment, stores the layout
 * id and the dismiss callback in fields, and shows it under a fixed tag. onCreateView inflates
 * that layout, sets a font on a title text view if one exists, and wires a close button to
 * dismiss. The callback runs from onDestroy, so it fires however the sheet ends, not only through
 * the close button.
 */
package app.help;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;

import com.applovin.sdk.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import se.melroro.common.misc.Logging.Logger;

public class HelpFragment extends BottomSheetDialogFragment {
    private static final Logger log = new Logger("ExampleApp.HelpFragment");

    private int layoutResId;
    private Runnable onDismissAction;

    private void onCloseClicked(View ignored)
    {
        dismiss();
    }

    /**
     * The fields must be set before show(), because onCreateView reads layoutResId when the sheet
     * is inflated.
     */
    public static void showHelp(@NonNull FragmentManager fragmentManager, int layoutResId, Runnable onDismiss)
    {
        HelpFragment helpFragment = new HelpFragment();
        helpFragment.layoutResId = layoutResId;
        helpFragment.onDismissAction = onDismiss;
        helpFragment.show(fragmentManager, "HelpFragment");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The layout and callback are not saved, so a restored instance cannot be shown
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId, container, false);

        // The title and the close button are optional: a view that is missing or of another type
        // is left alone.
        View titleView = view.findViewById(R.id.title);
        if (titleView instanceof TextView) {
            Typeface font = ResourcesCompat.getFont(getActivity(), 2131296260);
            ((TextView) titleView).setTypeface(font);
        }

        View closeButton = view.findViewById(2131362037);
        if (closeButton instanceof ImageButton)
            ((ImageButton) closeButton).setOnClickListener(view1 -> onCloseClicked(view1));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After a restore, onCreate dismisses a fresh instance whose callback field is null, so no
        // callback runs for that destruction.
        if (onDismissAction != null)
            onDismissAction.run();
    }
}
