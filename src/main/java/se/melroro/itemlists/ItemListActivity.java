/*
 * Hosts the item list fragment and also accepts links that confirm an item list share. onNewIntent
 * stores each new intent, and onResume passes any ACTION_VIEW intent to handleViewIntent. That
 * method reads the list id and confirm code, waits for login when the server is not logged in, and
 * then loads the share details from the server. Next it checks that the user has a real account,
 * shows a confirm dialog, confirms the share and waits for synchronization. Every failure or
 * cancel along the way finishes the activity.
 */
package se.melroro.itemlists;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.itemlist.ItemListFragment;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.BaseActivity;
import app.ui.FunctionTask;
import app.ui.ServerTask;
import app.ui.ServerAction;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.ShoppingDatabase;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

public class ItemListActivity extends BaseActivity {

    private static final Logging.Logger log = new Logging.Logger("Melroro.ItemListActivity");

    private ItemListFragment listFragment;
    private ShoppingDatabase shoppingDatabase;
    private Server server;
    /**
     * This is the app-wide synchronizer. Every share task runs through it, and it is used to block
     * until login completes and until a synchronize has finished.
     */
    private Synchronizer itemListController;

    public ItemListActivity() {
        super(true, "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * When the server already reports a login, the callback runs straight away. Otherwise a
     * background task blocks until the synchronizer has logged in, and the callback runs on
     * success. Cancelling the progress dialog finishes the activity instead, so the callback does
     * not run in that case.
     */
    private void ensureLoggedIn(final Runnable callback) {
        if (!this.server.isLoggedIn()) {
            log.debug("Making sure credentials are loaded");

            FunctionTask task = new FunctionTask(new BackgroundAction() {
                @Override
                public void onCancel() {
                    // User aborted
                    log.debug("User cancelled credentials loading");
                    ItemListActivity.this.finish();
                }

                @Override
                public void execute() {
                    ItemListActivity.this.itemListController.waitForLogin();
                }

                @Override
                public void onSuccess() {
                    callback.run();
                }
            });
            task.setProgressDialog(ActivityHelper.showTaskProgress(
                    this,
                    task,
                    R.string.itemlist_share_loading,
                    "itemlist_share_loading"
            ));
            task.execute();
        } else {
            log.debug("Already logged in");
            callback.run();
        }
    }

    /**
     * Mutable holder filled in stages: the id and confirm code come from the link, and the list
     * name and the other party's name come from the server. The confirm dialog reads it last.
     */
    class ShareDetails {
        String itemListName;
        String sharedWithName;
        String confirmCode;
        int itemListId;
    }

    /**
     * The second path segment must be the numeric list id, and the 'confirm' query parameter holds
     * the code. For example, a path with segments a and 42 gives list id 42. If the segment is
     * missing or not a number, an exception is thrown here. A missing parameter gives a null code.
     */
    private void handleViewIntent(Intent viewInfo) {
        Uri data = viewInfo.getData();
        final int itemListId = Integer.parseInt(data.getPathSegments().get(1));
        final String confirmCode = data.getQueryParameter("confirm");
        log.debug("Got confirm item list share %s", confirmCode);
        ensureLoggedIn(new Runnable() {
            @Override
            public void run() {
                loadShareInfo(itemListId, confirmCode);
            }
        });
    }

    /**
     * The intent action is cleared first, so later resumes do not start the same link flow again.
     * OK confirms the share on the server, waits for synchronization and then finishes. An error
     * is shown and then finishes. Cancel finishes directly.
     */
    final void showConfirmDialog(final ShareDetails shareDetails) {
        ActivityHelper.clearIntentAction(this);
        ActivityHelper.showTitledConfirmWithCancel(this,
                "",
                getString(R.string.itemlist_share_confirm_ok, shareDetails.itemListName, shareDetails.sharedWithName),
                "itemlist_share_confirm",
                new Runnable() {
                    @Override
                    public void run() {
                        ServerTask task = new ServerTask(itemListController, new ServerAction() {
                            @Override
                            public void run() {
                                // The log line and the wait for synchronization come after this
                                // call, so they run only if the confirm returns normally.
                                server.confirmItemListShare(shareDetails.itemListId, shareDetails.confirmCode);
                                log.info("Successfully confirmed itemlist %d share %s", shareDetails.itemListId, shareDetails.confirmCode);
                                // The wait happens inside the task, so the progress dialog stays
                                // up and the success callback, which finishes the activity, runs
                                // only after synchronization is done.
                                itemListController.waitForSynchronize();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Success
                                ItemListActivity.this.finish();
                            }
                        }, new Releaser<Exception>() {
                            @Override
                            public void releaseValue(Exception ex) {
                                log.error(ex, "Failed to confirm itemlist %d share %s", shareDetails.itemListId, shareDetails.confirmCode);
                                ActivityHelper.handleErrorWithAction(ItemListActivity.this, ex, new Runnable() {
                                    @Override
                                    public void run() {
                                        ItemListActivity.this.finish();
                                    }
                                });
                            }
                        });
                        task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(
                                ItemListActivity.this,
                                task,
                                R.string.itemlist_share_progress,
                                "itemlist_share_progress"
                        ));
                        task.execute();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // User aborted
                        ItemListActivity.this.finish();
                    }
                });
    }

    /**
     * There are three cases. An anonymous account gets a prompt naming the list and the sharer,
     * with a choice to log in or to finish. A non-anonymous account that the server does not
     * report as logged in gets a login-failure notice and then finishes. Only when neither applies
     * does forward run.
     */
    final void requireLoginForShare(String itemListName, String sharedWithName, final Runnable forward) {
        if (AccountHelper.hasAnonymousUid(this)) {
            log.debug("User is anonymous");
            ActivityHelper.showTitledConfirmWithCancel(
                    this,
                    "",
                    getString(R.string.itemlist_share_new_nfc_not_logged_in, itemListName, sharedWithName),
                    "itemlist_share_new_nfc_not_logged_in",
                    new Runnable() {
                        @Override
                        public void run() {
                            log.debug("User wants to login");
                            // User logs in
                            ActivityHelper.openLoginFragment(ItemListActivity.this);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            log.debug("User cancelled login");
                            ItemListActivity.this.finish();
                        }
                    }
            );
        } else if (!this.server.isLoggedIn()) {
            ActivityHelper.showTitledInfo(this,
                    getString(R.string.login_failure),
                    null,
                    "login_failure", new Runnable() {
                        @Override
                        public void run() {
                            ItemListActivity.this.finish();
                        }
                    });
        } else {
            // Already logged in, continue on to task
            forward.run();
        }
    }

    /**
     * Fetches the share in a server task and copies the list name and the first entry's
     * sharedWithName into the holder. On success the login check runs and then the confirm dialog.
     * Each error path shows a message and then finishes the activity.
     */
    private void loadShareInfo(final int itemListId, final String confirmCode) {
        final ShareDetails shareDetails = new ShareDetails();
        shareDetails.itemListId = itemListId;
        shareDetails.confirmCode = confirmCode;

        final ServerTask task = new ServerTask(this.itemListController, new ServerAction() {
            @Override
            public void run() {
                ServerModels.ItemListShare info = server.getItemListShare(itemListId, confirmCode);
                shareDetails.itemListName = info.itemListName;
                // Only the first share entry is read, so an empty shareInfos list throws inside
                // the task.
                shareDetails.sharedWithName = info.shareInfos.get(0).sharedWithName;
            }
        }, new Runnable() {
            @Override
            public void run() {
                requireLoginForShare(shareDetails.itemListName, shareDetails.sharedWithName, new Runnable() {
                    @Override
                    public void run() {
                        showConfirmDialog(shareDetails);
                    }
                });
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception ex) {
                Runnable continueWith = new Runnable() {
                    @Override
                    public void run() {
                        ItemListActivity.this.finish();
                    }
                };
                // Status 404 is checked first, then 409. Any other status, or an exception that is
                // not a ServerException, goes to the generic error handler.
                if (ex instanceof Server.ServerException && ((Server.ServerException) ex).getStatusCode() == 404) {
                    ActivityHelper.showErrorMessageWithAction(ItemListActivity.this, getString(R.string.itemlist_share_not_found), ex, "itemlist_share_not_found", continueWith);
                } else if (ex instanceof Server.ServerException && ((Server.ServerException) ex).getStatusCode() == 409) {
                    ActivityHelper.showTaggedInfo(ItemListActivity.this, getString(R.string.itemlist_share_cannot_share_with_self),
                            "itemlist_share_cannot_share_with_self", continueWith);
                } else {
                    ActivityHelper.handleErrorWithAction(ItemListActivity.this, ex, continueWith);
                }
            }
        });
        task.setDialogFragment(ActivityHelper.showFragmentTaskProgress(
                this,
                task,
                R.string.itemlist_share_loading,
                "itemlist_share_loading"
        ));
        task.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.debug("Creating");
        super.onCreate(savedInstanceState);

        // All three are app-wide objects taken from the application rather than created per
        // activity.
        this.shoppingDatabase = ((MelroroApp)getApplication()).getShoppingDatabase();
        this.server = ((MelroroApp)getApplication()).getServer();
        this.itemListController = ((MelroroApp)getApplication()).getSynchronizer();

        setupLayout();
        setTitle(R.string.title_activity_item_lists);

        // A fresh start adds a new list fragment. After recreation the fragment manager has
        // already restored it, so it is looked up by its container id instead of being added
        // twice.
        if (savedInstanceState == null) {
            this.listFragment = new ItemListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, this.listFragment).commit();
        } else {
            this.listFragment =
                    (ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        }
    }

    @Override
    protected void onDestroy() {
        log.debug("Destroying");
        super.onDestroy();
    }

    /**
     * Replacing the stored intent makes the onResume that follows see this new link rather than
     * the intent that started the activity.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }

    @Override
    protected void onPause() {
        log.debug("Pausing");
        super.onPause();
    }

    @Override
    protected void onResume() {
        log.debug("Resuming");
        super.onResume();

        // Runs on every resume while the intent action is still ACTION_VIEW. showConfirmDialog
        // clears the action, and that is what stops later resumes from repeating the flow.
        Intent handleInfo = getIntent();
        if (handleInfo != null && Intent.ACTION_VIEW.equals(handleInfo.getAction())) {
            handleViewIntent(handleInfo);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
