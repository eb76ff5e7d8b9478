/*
 * Receives text shared from another app. On a fresh start, an ACTION_SEND intent's subject and
 * text go to a new SharedLinkFragment as title and url. Any other intent, or none, finishes the
 * activity at once.
 */
package se.melroro.recipebox;

import android.content.Intent;
import android.os.Bundle;

import app.ui.BaseActivity;
import se.melroro.common.misc.Logging;

public class SharedLinkActivity extends BaseActivity {

    private static final Logging.Logger LOG = new Logging.Logger("Melroro.SharedLinkActivity");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("Creating");
        super.onCreate(savedInstanceState);

        setupLayout();
        setTitle(R.string.shared_link_title);

        // On a restore the fragment manager re-creates the existing fragment, so the intent is not
        // handled again.
        if (savedInstanceState == null) {
            if (getIntent() == null) {
                finish();
            } else {
                Intent intent = getIntent();
                String action = intent.getAction();
                if (Intent.ACTION_SEND.equals(action)) {
                    String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                    // Either extra may be null when the sender omits it; both are passed on
                    // unchecked.
                    String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                    LOG.debug("New intent, title = '%s', message = '%s'", title, url);

                    SharedLinkFragment fragment = new SharedLinkFragment();
                    fragment.setSharedContent(title, url);

                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragment_container, fragment)
                            .commit();
                } else {
                    finish();
                }
            }
        }
    }
}
