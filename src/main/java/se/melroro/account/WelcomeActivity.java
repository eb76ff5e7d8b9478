/*
 * Hosts the sign-in screens in one fragment container and picks the first screen from launch
 * intent extras. On a fresh start, onCreate adds a login, password or welcome fragment and may
 * also show the deleted-account dialog. Later screens are swapped in through replaceFragment,
 * which puts each change on the back stack. Activity results with request code 11 go to the
 * application's sign-in handler, and the home button closes the activity when it opened straight
 * on the password screen.
 */
package se.melroro.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.dialogs.DeletedAccountDialogFragment;
import app.login.LoginFragment;
import app.login.LoginPasswordFragment;
import app.login.WelcomeFragment;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.misc.Logging;

public class WelcomeActivity extends AppCompatActivity {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.WelcomeActivity");

    /**
     * Read from the intent on every onCreate, including recreation, so the home-button check still
     * works after a restore.
     */
    private boolean showPasswordFragment;

    /**
     * Uses the same container as onCreate; addToBackStack lets Back undo the slide and bring back
     * the previous fragment.
     */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                // aapt v1 keeps type 01 for attrs, so these anims go by name, not by their numbers.
                .setCustomAnimations(R.anim.welcome_slide_in_right, R.anim.welcome_slide_out_left,
                        R.anim.welcome_slide_in_left, R.anim.welcome_slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11 is forwarded, and only when the application has a sign-in handler;
        // any other result stops at the superclass.
        if (((MelroroApp)getApplication()).getSignInHandler() != null && requestCode == 11) {
            ((MelroroApp)getApplication()).getSignInHandler().onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.info("Creating");

        setContentView(2131558428);

        showPasswordFragment = getIntent().getBooleanExtra("show_password_fragment", false);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // would stack a second one; the dialog is likewise shown only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment;
            // If both this extra and show_password_fragment are set, the login screen wins.
            if (getIntent().getBooleanExtra("show_login_fragment", false)) {
                fragment = new LoginFragment();
            } else if (showPasswordFragment) {
                fragment = new LoginPasswordFragment();
                ((LoginPasswordFragment)fragment).setEmail(((MelroroApp)getApplication()).getServer().getEmail());
            } else {
                fragment = new WelcomeFragment();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();

            if (getIntent().getBooleanExtra("show_deleted_account_dialog", false)) {
                DeletedAccountDialogFragment.show(this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes only in password mode; the superclass call runs either way.
        if (item.getItemId() == android.R.id.home && showPasswordFragment) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
