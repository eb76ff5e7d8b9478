/*
 * Screen that starts either an account link or an item list share with another person, chosen by
 * an int extra. The address comes from a contacts pick or from a typed dialog. For a non-empty
 * address a ServerTask calls the server with a request id made once in onCreate, shows progress,
 * then either shows a success message and finishes or sends the failure through handleServerError.
 * The typed path hands the work to this package's helper classes, which read this activity's
 * package-visible fields; the contacts path builds the same handlers inline.
 */
package se.melroro.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.UUID;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

import app.ui.ActivityHelper;
import app.ui.ServerAction;
import app.ui.PreferenceBaseActivity;
import app.ui.ServerTask;

public class NewLinkActivity extends PreferenceBaseActivity {
    /**
     * Package-visible so the helper classes for the typed-address path log under the same tag.
     */
    static final Logging.Logger log = new Logging.Logger("Melroro.NewLinkActivity");

    public enum LinkPurpose {
        LinkAccounts,
        ShareItemLists
    }

    private String itemListName;
    /**
     * Label put into the client-error messages of handleServerError; set per purpose in onCreate.
     */
    private String targetName;
    /**
     * These fields are package-visible because EmailDialogOkListener and its helpers read them
     * through the listener's activity reference.
     */
    LinkPurpose purpose;
    String requestId;
    /**
     * Set only for ShareItemLists, from extra_server_id; it is 0 when that extra is absent and
     * stays 0 for LinkAccounts.
     */
    int itemListId;
    Server server;
    Synchronizer session;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.debug("Creating");

        addPreferencesFromResource(R.xml.new_link_preferences);

        // The extra is a LinkPurpose ordinal: a missing extra gives 0, which is LinkAccounts, and
        // any value outside 0..1 throws ArrayIndexOutOfBoundsException.
        purpose = LinkPurpose.values()[getIntent().getIntExtra("extra_link_purpose", 0)];

        switch(purpose) {
        case LinkAccounts:
            setTitle(getString(R.string.pref_link_new_heading));
            targetName = getString(R.string.preferred_grocery_store_name);
            break;
        case ShareItemLists:
            setTitle(getString(R.string.itemlist_share_heading));
            targetName = getString(R.string.itemlist_share_target_name);
            itemListId = getIntent().getIntExtra("extra_server_id", 0);
            itemListName = getIntent().getStringExtra("extra_name");
            break;
        }

        // Both come from the application object; session is passed to every ServerTask this screen
        // creates, and server is what those tasks call.
        server = ((MelroroApp)getApplication()).getServer();
        session = ((MelroroApp)getApplication()).getSynchronizer();

        // Made once per activity instance and reused by every request and retry from it. For
        // example, account id 42 gives "42-" followed by a random UUID; a recreated activity gets
        // a new id.
        requestId = server.getAccountId() + "-" + UUID.randomUUID().toString();

        // Preferences are looked up by position, so this relies on the first entry of
        // new_link_preferences being the contacts choice and the second being the typed-email
        // choice.
        getPreferenceScreen().getPreference(0).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Analytics.getInstance().clicked("contacts");
                pickContact();
                return true;
            }

        });

        getPreferenceScreen().getPreference(1).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference preference) {
                Analytics.getInstance().clicked("email");
                showEmailDialog(null);
                return true;
            }

        });
    }

    /**
     * Finishes without setResult, so the caller sees RESULT_CANCELED.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Analytics.getInstance().onResume();
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        switch(purpose) {
        case LinkAccounts:
            Analytics.getInstance().navigateTo(Analytics.Screen.SettingsNewLink, this);
            break;
        case ShareItemLists:
            Analytics.getInstance().navigateTo(Analytics.Screen.ItemListShares, this);
            break;
        }
    }

    @Override protected void onStart() {
        log.debug("Starting");
        super.onStart();
    }

    @Override protected void onStop() {
        log.debug("Stopping");
        super.onStop();
    }


    /**
     * Opens the system picker over contact email rows; request code 2 must match the check in
     * onActivityResult. If no app handles the pick, an error message is shown and the exception
     * does not escape.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        try {
            startActivityForResult(intent, 2);
        } catch(ActivityNotFoundException ex) {
            ActivityHelper.showErrorMessage(this, getString(R.string.cannot_pick_email_contact), ex, "cannot_pick_email_contact");
        }
    }

    /**
     * Picks the wording of client-error messages: Email for typed addresses, Contact for picked
     * contacts.
     */
    enum ContactKind {
        Email,
        Contact
    }

    /**
     * Shows the address-entry dialog, pre-filled with initialEmail; the retry helpers pass the
     * address that just failed. Only OK starts a request, and Cancel only records the dismissal.
     */
    final void showEmailDialog(String initialEmail) {
        Analytics.getInstance().onModalShown(Analytics.ModalType.NewLinkEmail);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View contents = inflater.inflate(R.layout.dialog_input_email, null);
        EditText text = (EditText) contents.findViewById(R.id.text);
        text.setText(initialEmail);
        builder.setView(contents);
        builder.setPositiveButton(android.R.string.ok, new EmailDialogOkListener(this, text));
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.NewLinkEmail, "cancel");
            }
        });
        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Chooses the message for a failed request. A ServerException with status 409 gets the
     * conflict message whatever the kind. Other client errors get a message worded by kind, with
     * targetName put in. Anything else, including exceptions that are not ServerException, goes to
     * the generic handler. retryTask is attached as the message's action and may be null, as the
     * contacts path passes it.
     */
    public void handleServerError(final ContactKind kind, Exception ex, Runnable retryTask) {
        if(ex instanceof Server.ServerException) {
            Server.ServerException serverException = (Server.ServerException) ex;
            if(serverException.isClientError()) {
                if(serverException.getStatusCode() == 409) {
                    ActivityHelper.showErrorMessageWithAction(this, getString(R.string.pref_link_conflict_failure),
                            ex, "pref_link_conflict_failure", retryTask);
                } else {
                    if(kind == ContactKind.Email) {
                        ActivityHelper.showErrorMessageWithAction(this, getString(R.string.pref_link_client_failure_email, targetName),
                                ex, "pref_link_client_failure_email", retryTask);
                    } else if(kind == ContactKind.Contact) {
                        ActivityHelper.showErrorMessageWithAction(this, getString(R.string.pref_link_client_failure_contact, targetName),
                                ex, "pref_link_client_failure_contact", retryTask);
                    } else {
                        // Reached only when kind is null, since both enum values are handled
                        // above.
                        ActivityHelper.handleErrorWithAction(this, ex, retryTask);
                    }
                }
                return;
            }
        }
        ActivityHelper.handleErrorWithAction(this, ex, retryTask);
    }

    /**
     * Handles the contact pick started with request code 2 and ignores other codes. A cancelled
     * pick only records analytics. A successful pick reads the chosen email and, if it is
     * non-empty, starts the same kind of ServerTask as the typed path.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 2) {
            Analytics.getInstance().contactSelected(resultCode == RESULT_OK);
            if(resultCode == RESULT_OK) {
                // Starts empty so that any failure below leads to the toast instead of a request.
                String email = "";
                Cursor cursor = null;
                try {
                    // A null data intent or URI throws here and is caught below.
                    Uri contactData = data.getData();
                    log.verbose("Got a contact result: " + contactData.toString());
                    String[] columns = new String[] {
                            ContactsContract.CommonDataKinds.Email.DATA
                    };
                    cursor = getContentResolver().query(contactData, columns, null, null, null);
                    // A null cursor or an empty result leaves email empty.
                    if(cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);
                        // getString can return null, and the check below treats that like an empty
                        // address.
                        email = cursor.getString(id);
                        log.info("Got contact email: " + email);
                    }
                } catch(Exception ex) {
                    log.error(ex, "Failed to get email data");
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }

                    // Runs even when reading the contact failed
                    if(email != null && email.length() != 0) {
                        // Copied into a variable that is never reassigned so the anonymous classes
                        // below can capture it; email itself is reassigned above.
                        String address = email;
                        ServerTask task;
                        ProgressDialog progress;

                        // Mirrors EmailDialogOkListener but builds the handlers inline, and
                        // reports failures with ContactKind.Contact and no retry action.
                        switch(purpose) {
                        case LinkAccounts:
                            task = new ServerTask(session, new ServerAction() {
                                @Override public void run() {
                                    server.addLink(requestId, address, null, null, false);
                                    log.info("Successfully initiated link with %s", address);
                                }
                            }, new Runnable() {
                                @Override public void run() {
                                    ActivityHelper.showTaggedInfo(NewLinkActivity.this, String.format(getString(R.string.pref_link_email_success), address),
                                            "pref_link_email_success", new Runnable() {
                                        @Override public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }, new Releaser<Exception>() {
                                @Override public void releaseValue(Exception ex) {
                                    log.error(ex, "Failed to link with contact %s:", address);
                                    handleServerError(ContactKind.Contact, ex, null);
                                }
                            });
                            progress = ActivityHelper.showTaskProgress(NewLinkActivity.this, task, R.string.pref_link_initiating, "pref_link_initiating");
                            task.setProgressDialog(progress);
                            task.execute(new Void[0]);
                            break;

                        case ShareItemLists:
                            // Single-element array used as a mutable cell: the background action
                            // writes the share into it and the success handler reads it later,
                            // which a captured local variable cannot allow.
                            final ServerModels.ItemListShare[] shares = new ServerModels.ItemListShare[1];
                            task = new ServerTask(session, new ServerAction() {
                                @Override public void run() {
                                    shares[0] = server.shareItemList(itemListId, requestId, address, null, null);
                                    log.info("Successfully initiated sharing item list %d with %s", itemListId, address);
                                }
                            }, new Runnable() {
                                @Override public void run() {
                                    ActivityHelper.showTaggedInfo(NewLinkActivity.this, String.format(getString(R.string.itemlist_share_email_success), address),
                                            "itemlist_share_email_success", new Runnable() {
                                        @Override public void run() {
                                            Intent result = new Intent();
                                            // Returns the first share info of the server response
                                            // to the caller under result_itemlist_share_info; an
                                            // empty shareInfos list throws here.
                                            result.putExtra("result_itemlist_share_info", shares[0].shareInfos.get(0));
                                            setResult(RESULT_OK, result);
                                            finish();
                                        }
                                    });
                                }
                            }, new Releaser<Exception>() {
                                @Override public void releaseValue(Exception ex) {
                                    log.error(ex, "Failed to share item list %d with contact %s:", itemListId, address);
                                    handleServerError(ContactKind.Contact, ex, null);
                                }
                            });
                            progress = ActivityHelper.showTaskProgress(NewLinkActivity.this, task, R.string.itemlist_share_initiating, "itemlist_share_initiating");
                            task.setProgressDialog(progress);
                            task.execute(new Void[0]);
                            break;
                        }
                    }
                    else {
                        // Shown when the pick succeeded but no usable address was read, including
                        // after a caught exception.
                        Analytics.getInstance().toastShown(Analytics.ToastType.SelectContactFailure);
                        Toast.makeText(this, R.string.itemlist_share_select_contact_failure, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

}
