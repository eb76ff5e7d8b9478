/*
 * Manages the shares of one item list as a preference screen: static entries loaded from XML,
 * followed by one generated row per share entry. The share comes from the launching intent on
 * first creation or from saved state after recreation, and onSaveInstanceState saves it again. The
 * rows let the user delete a share that is still only initiated, confirm or ignore a requested
 * one, or cancel a confirmed share with someone else. Each action runs a server task through the
 * app's synchronizer, updates the in-memory share and rebuilds the rows. The last static entry
 * opens a new-link screen, whose result is appended to the share list.
 */
package se.melroro.itemlists;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels.ItemListShare;
import se.melroro.common.backend.ServerModels.ItemListShareInfo;
import se.melroro.common.backend.ServerModels.ItemListShareStatus;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;
import se.melroro.settings.NewLinkActivity;

import app.ui.ActivityHelper;
import app.ui.PreferenceBaseActivity;
import app.ui.ServerTask;
import app.ui.ServerAction;

public class ItemListShareActivity extends PreferenceBaseActivity {

    private static final Logging.Logger log = new Logging.Logger("Melroro.ItemListShareActivity");

    private Server server;
    private Synchronizer itemListController;

    /**
     * In-memory copy of the list's shares. Server actions mutate its shareInfos, and
     * refreshShareList rebuilds the rows from it.
     */
    ItemListShare itemListShare;

    /**
     * Number of entries loaded from XML. Only rows at this index or above are generated, and
     * refreshShareList removes only those.
     */
    private int staticPreferenceCount;


    /**
     * Yes confirms the share, Ignore deletes it, and Cancel only records the dismissal. Each
     * button reports its choice to analytics first.
     */
    private void showConfirmOrIgnoreDialog(final ItemListShareInfo shareInfo) {
        Analytics.getInstance().onModalShown(Analytics.ModalType.ConfirmOrIgnoreItemListShare);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(getString(R.string.itemlist_share_confirm_ok, itemListShare.itemListName, shareInfo.sharedWithName));

        alert.setPositiveButton(R.string.simple_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.ConfirmOrIgnoreItemListShare, "yes");
                confirmShare(shareInfo);
            }
        });
        alert.setNeutralButton(R.string.simple_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.ConfirmOrIgnoreItemListShare, "ignore");
                deleteShare(shareInfo);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Analytics.getInstance().modalDismissed(Analytics.ModalType.ConfirmOrIgnoreItemListShare, "cancel");
            }
        });

        alert.show();
    }

    /**
     * Confirms using the entry's linkId. The fields of the first entry in the server's reply are
     * then copied onto the existing object rather than replacing it. The list therefore keeps the
     * same element, and the refresh after success shows the new status.
     */
    private void confirmShare(final ItemListShareInfo shareInfo) {
        final ServerTask task = new ServerTask(this.itemListController, new ServerAction() {
            @Override
            public void run() {
                ItemListShare updatedShare = server.confirmItemListShare(itemListShare.itemListId, shareInfo.linkId);
                log.info("Successfully confirmed link %s", shareInfo.linkId);
                // Update the existing shareInfo and refresh the list later on
                ItemListShareInfo updatedInfo = updatedShare.shareInfos.get(0);
                shareInfo.status = updatedInfo.status;
                shareInfo.sharedWithIsOwner = updatedInfo.sharedWithIsOwner;
                shareInfo.sharedWithName = updatedInfo.sharedWithName;
                shareInfo.linkId = updatedInfo.linkId;
                shareInfo.isOwner = updatedInfo.isOwner;
                shareInfo.sharedWithLoginId = updatedInfo.sharedWithLoginId;
            }
        }, new Runnable() {
            @Override
            public void run() {
                refreshShareList();
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception ex) {
                ActivityHelper.showServerError(ItemListShareActivity.this, ex);
            }
        });
        task.setProgressDialog(ActivityHelper.showTaskProgress(
                this,
                task,
                R.string.itemlist_share_loading,
                "itemlist_share_loading"
        ));
        task.execute();
    }

    /**
     * The flag starts true and is overwritten with the server's result. On true the entry is
     * removed locally and the rows are rebuilt. On false, the activity logs that the list is no
     * longer shared with this user and finishes. Errors that isClientError flags get a specific
     * delete-error message; all others get the generic server error.
     */
    final void deleteShare(final ItemListShareInfo shareInfo) {
        // A one-element array lets the anonymous action store a result that the success callback
        // can read later.
        final boolean[] deleted = new boolean[] { true };

        final ServerTask task = new ServerTask(this.itemListController, new ServerAction() {
            @Override
            public void run() {
                deleted[0] = server.deleteItemListShare(itemListShare.itemListId, shareInfo.sharedWithLoginId);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (deleted[0]) {
                    itemListShare.shareInfos.remove(shareInfo);
                    refreshShareList();
                } else {
                    log.debug("Item list is no longer shared with me, finishing");
                    ItemListShareActivity.this.finish();
                }
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception ex) {
                if (ex instanceof Server.ServerException && ((Server.ServerException) ex).isClientError()) {
                    ActivityHelper.showErrorMessage(
                            ItemListShareActivity.this,
                            getString(R.string.itemlist_share_delete_error),
                            ex,
                            "itemlist_share_delete_client_failure"
                    );
                } else {
                    ActivityHelper.showServerError(ItemListShareActivity.this, ex);
                }
            }
        });
        task.setProgressDialog(ActivityHelper.showTaskProgress(
                this,
                task,
                R.string.itemlist_share_loading,
                "itemlist_share_loading"
        ));
        task.execute();
    }

    /**
     * The link purpose is passed as the enum ordinal, together with the list's server id and name.
     * Request code 1 is the value onActivityResult checks for.
     */
    private void openNewShareScreen() {
        Analytics.getInstance().onScreenShown(Analytics.Screen.ItemListNewShare);
        Intent newLinkIntent = new Intent(this, NewLinkActivity.class);
        newLinkIntent.putExtra("extra_link_purpose", NewLinkActivity.LinkPurpose.ShareItemLists.ordinal());
        newLinkIntent.putExtra("extra_server_id", itemListShare.itemListId);
        newLinkIntent.putExtra("extra_name", itemListShare.itemListName);
        startActivityForResult(newLinkIntent, 1);
    }

    private void refreshShareList() {
        // Remove all preferences except the static ones
        while (getPreferenceScreen().getPreferenceCount() > staticPreferenceCount) {
            getPreferenceScreen().removePreference(getPreferenceScreen().getPreference(staticPreferenceCount));
        }

        // Rows follow the order of shareInfos. An entry whose status is not Initiated, Requested
        // or Confirmed gets a titled row with no summary and no click action.
        for (final ItemListShareInfo shareInfo : itemListShare.shareInfos) {
            Preference pref = new Preference(ItemListShareActivity.this);
            pref.setTitle(shareInfo.sharedWithName);

            if (shareInfo.status == ItemListShareStatus.Initiated) {
                pref.setSummary(R.string.itemlist_share_status_initiated);
                // Clicking an initiated share deletes it at once, with no confirmation dialog.
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Analytics.getInstance().firstTimeClicked("delete_unconfirmed");
                        deleteShare(shareInfo);
                        return true;
                    }
                });
            } else if (shareInfo.status == ItemListShareStatus.Requested) {
                // We're target and need to confirm
                pref.setSummary(R.string.itemlist_share_status_pending);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Analytics.getInstance().firstTimeClicked("confirm_or_ignore");
                        showConfirmOrIgnoreDialog(shareInfo);
                        return true;
                    }
                });
            } else if (shareInfo.status == ItemListShareStatus.Confirmed) {
                // A confirmed share whose other party is the owner shows only a summary and has no
                // click action. Only a share with someone else can be cancelled, and only after a
                // confirm dialog.
                if (shareInfo.sharedWithIsOwner) {
                    pref.setSummary(R.string.itemlist_share_status_confirmed_self);
                } else {
                    pref.setSummary(R.string.itemlist_share_status_confirmed_other);
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            ActivityHelper.showConfirm(
                                    ItemListShareActivity.this,
                                    getString(R.string.itemlist_share_cancel, itemListShare.itemListName, shareInfo.sharedWithName),
                                    "itemlist_share_cancel",
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Analytics.getInstance().firstTimeClicked("delete_confirmed");
                                            deleteShare(shareInfo);
                                        }
                                    });
                            return true;
                        }
                    });
                }
            }

            getPreferenceScreen().addPreference(pref);
        }
    }

    /**
     * OK appends the returned entry, and the rows are rebuilt by onResume when the activity comes
     * back to the front. Any other result finishes the activity only if the share list is empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Back from new link screen
            if (resultCode == RESULT_OK) {
                // Got a new item list share info
                ItemListShareInfo shareInfo = data.getParcelableExtra("result_itemlist_share_info");
                itemListShare.shareInfos.add(shareInfo);
            } else {
                // Aborted
                if (itemListShare.shareInfos.size() == 0) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("Creating");

        // On first creation the share comes from the intent. If it has no entries, the new-link
        // screen opens straight away.
        if (savedInstanceState == null) {
            itemListShare = getIntent().getParcelableExtra("extra_share");
            if (itemListShare.shareInfos.size() == 0) {
                openNewShareScreen();
            }
        } else {
            // Must be restored before refreshShareList is called
            itemListShare = savedInstanceState.getParcelable("mItemListShare");
        }

        // itemListShare must already be set by one of the branches above, since the title and
        // refreshShareList both read it.
        setTitle(getString(R.string.itemlist_share_manage, itemListShare.itemListName));

        addPreferencesFromResource(R.xml.itemlist_share_preferences);

        this.server = ((MelroroApp)getApplication()).getServer();
        this.itemListController = ((MelroroApp)getApplication()).getSynchronizer();

        // Counted right after the XML is loaded, before any generated rows exist. The last static
        // entry gets the new-share action.
        this.staticPreferenceCount = getPreferenceScreen().getPreferenceCount();
        getPreferenceScreen().getPreference(getPreferenceScreen().getPreferenceCount() - 1).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openNewShareScreen();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                Analytics.getInstance().onResume();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        log.debug("Pausing");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("Resuming");

        Analytics.getInstance().navigateTo(Analytics.Screen.ItemListShares, this);

        // Rebuilding on every resume also shows any entry that onActivityResult added.
        refreshShareList();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back after recreation.
        outState.putParcelable("mItemListShare", itemListShare);

    }

    @Override
    protected void onStart() {
        log.debug("Starting");
        super.onStart();

    }

    @Override
    protected void onStop() {
        log.debug("Stopping");
        super.onStop();

    }
}
