/*
 * Hosts a ScannerDialogFragment in the main layout, titled with the scanner app name. On a fresh
 * start, it copies the "itemListId" int extra of the launching intent, or 0 when the extra is
 * absent, into the fragment's arguments. On recreation, the fragment manager restores the
 * fragment, so no second one is added. The remaining lifecycle overrides only log and call through
 * to the base class.
 */
package se.melroro.scanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import scanner.ScannerDialogFragment;

import se.melroro.R;
import se.melroro.common.misc.Logging;

import app.ui.BaseActivity;

public class ScannerActivity extends BaseActivity {

    private static final Logging.Logger logger = new Logging.Logger("Melroro.ScannerActivity");

    public ScannerActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000001");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("Creating");

        super.onCreate(savedInstanceState);

        setupLayout();

        setTitle(R.string.app_scannername);

        if (savedInstanceState == null) {
            int itemListId = getIntent().getIntExtra("itemListId", 0);

            Fragment fragment = new ScannerDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("itemListId", itemListId);
            // Passing the id through arguments rather than a setter lets the platform hand it back
            // to the fragment when it is recreated after a configuration change or process
            // restart.
            fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        logger.debug("Destroying");

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        logger.debug("Pausing");

        super.onPause();
    }

    @Override
    protected void onResume() {
        logger.debug("Resuming");

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        logger.debug("Starting");

        super.onStart();
    }

    @Override
    protected void onStop() {
        logger.debug("Stopping");

        super.onStop();
    }
}
