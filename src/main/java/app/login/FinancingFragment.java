/*
 * Shows a single continue screen whose throttled button calls returnToMain. That method may first
 * bring the main activity forward, then always finishes the host activity; onResume reports the
 * screen to analytics each time it becomes visible.
 */
package app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import se.melroro.MelroroActivity;
import se.melroro.R;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

import app.binding.ContinueScreenBinding;
import app.ui.ThrottledClickListener;

public class FinancingFragment extends Fragment {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.FinancingFragment");

    /**
     * When the host is the task root, finishing it alone would close the task, so the main
     * activity is started first. CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
     * stacking a new one.
     */
    private void returnToMain() {
        if (getActivity().isTaskRoot()) {
            Intent intent = new Intent(getActivity(), MelroroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The extras are built in a separate intent and copied with replaceExtras, so the main
            // activity receives exactly one extra: "registered" set to true.
            Intent activityResult = new Intent();
            activityResult.putExtra("registered", true);
            intent.replaceExtras(activityResult);

            startActivity(intent);
        }

        getActivity().finish();
    }

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.info("Creating");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContinueScreenBinding binding = ContinueScreenBinding.inflate(inflater, container, false);

        binding.continueButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> returnToMain()));
        binding.continueButton.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.font_regular));

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.Financing, getActivity());
    }

    //endregion
}
