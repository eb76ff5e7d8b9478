/*
 * First screen of the account flow. Continue replaces it with LoginFragment in the hosting
 * WelcomeActivity. Two text views open the terms of use and privacy policy pages through a VIEW
 * intent. Each tap is logged to Analytics, and every resume logs the screen view.
 */
package app.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.binding.ContinueScrollBinding;
import app.ui.ThrottledClickListener;

import se.melroro.R;
import se.melroro.account.WelcomeActivity;
import se.melroro.common.backend.Server;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

public class WelcomeFragment extends Fragment {
    private static final Logging.Logger log = new Logging.Logger("Grocerly.WelcomeFragment");

    public WelcomeFragment() {

    }

    private void openAccountType() {
        Analytics.getInstance().onScreenShown(Analytics.Screen.AccountType);

        // The host activity must be a WelcomeActivity or the cast fails.
        LoginFragment accountTypeFragment = new LoginFragment();
        ((WelcomeActivity)getActivity()).replaceFragment(accountTypeFragment);
    }

    private void openPrivacyPolicy() {
        Analytics.getInstance().clicked("privacy");

        // The page path is appended to the server base URL, so the link follows whichever server
        // that method returns.
        String url = Server.getBaseUrl() + "integritetspolicy/";

        // An implicit VIEW intent lets the system choose the app that opens the page.
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    private void openTermsOfUse() {
        Analytics.getInstance().clicked("terms");

        String url = Server.getBaseUrl() + "villkor/";

        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.info("Creating");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContinueScrollBinding binding = ContinueScrollBinding.inflate(inflater, container, false);

        // The footer text opens the terms and the body text opens the privacy policy. Each click
        // goes through ThrottledClickListener.
        binding.footerText.setOnClickListener(ThrottledClickListener.fromRunnable(() -> openTermsOfUse()));
        binding.bodyText.setOnClickListener(ThrottledClickListener.fromRunnable(() -> openPrivacyPolicy()));
        binding.continueButton.setOnClickListener(ThrottledClickListener.fromRunnable(() -> openAccountType()));
        binding.continueButton.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.ebgaramond_medium));

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.getInstance().navigateTo(Analytics.Screen.Welcome, getActivity());
    }
}
