/*
 * Shows the user's account links as preference rows after the rows loaded from XML, and lets the
 * user add, confirm, ignore or delete links through server calls run as ServerTasks on the shared
 * Synchronizer. After each change, linkAccount and deleteLink save the refreshed user info, and
 * all three changing actions call reloadLinks on success. reloadLinks rebuilds the dynamic rows
 * from the server list. On resume the activity takes one of two paths. A VIEW intent carrying a
 * "confirm" query parameter waits for login, fetches the link's title, requires a real account and
 * then asks for confirmation. Any other resume waits for login and reloads the list. The server
 * and session fields are set in onCreate and are read by every later step.
 */
package se.melroro.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import app.ui.ActivityHelper;
import app.ui.BackgroundAction;
import app.ui.FunctionTask;
import app.ui.PreferenceBaseActivity;
import app.ui.ServerTask;
import app.ui.ServerAction;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.backend.Synchronizer;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.AppHost;
import se.melroro.common.misc.Logging;
import se.melroro.common.misc.Releaser;

/**
 * Rows at index staticPreferenceCount and above belong to reloadLinks; the rows below them come
 * from the XML resource.
 */
public class LinksSettingsActivity extends PreferenceBaseActivity {
    private static final Logging.Logger LOG = new Logging.Logger("Melroro.LinksSettingsActivity");

    /**
     * Shared Synchronizer from the application: every ServerTask here is built on it, and its
     * listener is set in onResume and cleared in onPause.
     */
    private Synchronizer session;
    /**
     * Server cached in onCreate, used for login checks and for fetching a link in
     * loadLinkForConfirm; the other actions fetch it again through getApplication.
     */
    private Server server;
    // Number of preferences from the XML resource; link entries are appended after these
    private int staticPreferenceCount;

    /**
     * Adds the link by its linkId with email, Facebook and Google ids and a true flag, then
     * reloads the Me record and saves it through AccountHelper. On success the list is rebuilt,
     * and any exception goes to the generic server error display.
     */
    private void linkAccount(final ServerModels.UserLink userLink) {
        ServerTask task = new ServerTask(session, new ServerAction() {
            @Override
            public void run() {
                Server server = ((MelroroApp)getApplication()).getServer();
                server.addLink(userLink.linkId, userLink.email, userLink.facebookId, userLink.googleId, true);

                // Reached only if addLink returns normally; if it throws, the saved user info is
                // left as it was.
                ServerModels.Me me = ((MelroroApp)getApplication()).getServer().getMe();
                AccountHelper.saveUserInfo((AppHost)getApplication(), me);
            }
        }, new Runnable() {
            @Override
            public void run() {
                reloadLinks();
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception exception) {
                ActivityHelper.showServerError(LinksSettingsActivity.this, exception);
            }
        });

        // The progress dialog is created and attached before execute(), the same order every task
        // in this class uses.
        task.setProgressDialog(ActivityHelper.showTaskProgress(LinksSettingsActivity.this, task,
                R.string.progress_link_loading, "pref_link_loading"));
        task.execute();
    }

    /**
     * Shown for links in Requested status. Yes accepts the link via linkAccount, ignore removes it
     * via deleteLink, and cancel only records analytics. Each button reports its choice to
     * Analytics, pairing with the modal-shown event above.
     */
    void showConfirmDialog(final ServerModels.UserLink userLink) {
        String name = userLink.name;
        // A null or empty name falls back to the email, so the message then names the email
        // address.
        if( name == null || name.length() == 0 ) {
            name = userLink.email;
        }

        Analytics.getInstance().onModalShown(Analytics.ModalType.ConfirmOrIgnoreLink);

        final String userName = name;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_link_confirm, userName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance().modalDismissed(
                                Analytics.ModalType.ConfirmOrIgnoreLink, "yes");
                        linkAccount(userLink);
                    }
                })
                .setNeutralButton(R.string.dialog_link_ignore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Analytics.getInstance().modalDismissed(
                                Analytics.ModalType.ConfirmOrIgnoreLink, "ignore");
                        deleteLink(userLink);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Analytics.getInstance().modalDismissed(
                                Analytics.ModalType.ConfirmOrIgnoreLink, "cancel");
                    }
                })
                .show();
    }

    /**
     * Listener whose three callbacks all do nothing. It is installed in onResume, so upgrade and
     * error notices from the Synchronizer are ignored while this screen is active.
     */
    private Synchronizer.SyncListener noOpCallback() {
        return new Synchronizer.SyncListener() {
            @Override
            public void onUpgradeNeeded() { }

            @Override
            public void showError(String shortMessage, Exception ex, String longMessage) { }

            @Override
            public void onError(Synchronizer.SyncListener.SyncError error) { }
        };
    }

    /**
     * Chooses the delete call by id: a non-zero id deletes by that id, while id 0 is treated as
     * having no server id and deletes by linkId instead. Afterwards it saves the refreshed user
     * info and rebuilds the list.
     */
    void deleteLink(final ServerModels.UserLink userLink) {
        ServerTask task = new ServerTask(session, new ServerAction() {
            @Override
            public void run() {
                if( userLink.id != 0 ) {
                    ((MelroroApp) getApplication()).getServer().deleteUserLink(userLink.id);
                } else {
                    ((MelroroApp) getApplication()).getServer().deleteUserLinkByLinkId(userLink.linkId);
                }

                ServerModels.Me me = ((MelroroApp)getApplication()).getServer().getMe();
                AccountHelper.saveUserInfo((AppHost)getApplication(), me);
            }
        }, new Runnable() {
            @Override
            public void run() {
                reloadLinks();
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception exception) {
                // A ServerException that reports a client error gets the specific link-failed
                // message; every other exception uses the generic server error display.
                if( exception instanceof Server.ServerException && ((Server.ServerException) exception).isClientError() ) {
                    ActivityHelper.showErrorMessage(LinksSettingsActivity.this, getString(R.string.status_link_failed), exception, "pref_link_delete_link_client_failure");
                } else {
                    ActivityHelper.showServerError(LinksSettingsActivity.this, exception);
                }
            }
        });

        task.setProgressDialog(ActivityHelper.showTaskProgress(LinksSettingsActivity.this, task,
                R.string.progress_link_loading, "pref_link_loading"));
        task.execute();
    }

    /**
     * When the Server already reports logged in, action runs at once. Otherwise a task waits for
     * the Synchronizer login and runs action from onSuccess. If the user cancels the wait, the
     * activity finishes and action never runs.
     */
    private void ensureLoggedIn(final Runnable action) {
        if( !(server.isLoggedIn()) ) {
            LOG.debug("Making sure credentials are loaded");

            FunctionTask task = new FunctionTask(new BackgroundAction() {
                @Override
                public void onCancel() {
                    LOG.debug("User cancelled credentials loading");
                    finish();
                }

                @Override
                public void execute() {
                    // Waits inside the task for the session login; action only runs after this
                    // returns and the task reports success.
                    session.waitForLogin();
                }

                @Override
                public void onSuccess() {
                    action.run();
                }
            });

            task.setProgressDialog(ActivityHelper.showTaskProgress(LinksSettingsActivity.this, task,
                    R.string.progress_link_loading, "pref_link_loading"));
            task.execute();
        } else {
            LOG.debug("Already logged in");

            action.run();
        }
    }

    private void handleConfirmIntent(Intent intent) {
        // Takes the "confirm" query parameter from the data URI: a URI ending in ?confirm=T yields
        // T, and a URI without that parameter yields null, which is passed on as the token.
        final String confirmToken = intent.getData().getQueryParameter("confirm");
        LOG.debug("Got confirm link %s", confirmToken);

        // The link is only loaded after a login, because loadLinkForConfirm calls the server.
        ensureLoggedIn(new Runnable() {
            @Override
            public void run() {
                loadLinkForConfirm(confirmToken);
            }
        });
    }

    /**
     * clearIntentAction runs before the dialog appears; onResume takes the confirm path whenever
     * the current intent's action is still VIEW. Choosing yes sends addLink with the token, and on
     * success the list is reloaded. Choosing cancel finishes the activity, and a failure also ends
     * with finish() as the error handler's follow-up action.
     */
    void confirmLink(final String confirmToken, String title) {
        ActivityHelper.clearIntentAction(LinksSettingsActivity.this);

        ActivityHelper.showConfirmWithCancel(LinksSettingsActivity.this,
                getString(R.string.dialog_link_confirm, title),
                "pref_link_confirm_link", new Runnable() {
                    @Override
                    public void run() {
                        ServerTask task = new ServerTask(session, new ServerAction() {
                            @Override
                            public void run() {
                                ((MelroroApp)getApplication()).getServer().addLink(confirmToken, null, null, null, true);
                                LOG.info("Successfully confirmed link %s", confirmToken);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                reloadLinks();
                            }
                        }, new Releaser<Exception>() {
                            @Override
                            public void releaseValue(Exception exception) {
                                LOG.error(exception, "Failed to confirm link %s", confirmToken);

                                // The failure is logged with its token, and the shared handler
                                // decides what to show, with finish() as its follow-up action.
                                ActivityHelper.handleErrorWithAction(LinksSettingsActivity.this, exception, new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        });

                        task.setProgressDialog(ActivityHelper.showTaskProgress(LinksSettingsActivity.this, task,
                                R.string.progress_link_initiating, "pref_link_initiating"));
                        task.execute();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug("Creating");

        setTitle(R.string.action_link_accounts);
        // Static rows must be loaded before the count below is taken.
        addPreferencesFromResource(R.xml.links_preferences);

        server = ((MelroroApp)getApplication()).getServer();
        session = ((MelroroApp)getApplication()).getSynchronizer();

        // Recorded before any link rows exist. For example, 3 XML rows give 3, and reloadLinks
        // then removes rows from index 3 onward.
        staticPreferenceCount = getPreferenceScreen().getPreferenceCount();

        // The last XML row is the new-link entry; index count-1 still points at it here only
        // because no link rows have been appended yet.
        getPreferenceScreen().getPreference(getPreferenceScreen().getPreferenceCount()-1).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Analytics.getInstance().onScreenShown(Analytics.Screen.SettingsNewLink);

                Intent intent = new Intent(LinksSettingsActivity.this, NewLinkActivity.class);
                // The purpose is passed as the enum's ordinal, so the receiving activity must map
                // the int back using the same enum order.
                intent.putExtra("extra_link_purpose", NewLinkActivity.LinkPurpose.LinkAccounts.ordinal());
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so that the onResume following this call sees the new confirm
        // link instead of the old intent.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up (home) button finishes the screen after an Analytics call; other items go to the
        // base class.
        if( item.getItemId() == android.R.id.home ) {
            Analytics.getInstance().onResume();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        LOG.debug("Pausing");
        // Clears the listener installed in onResume; the two calls pair up on every pause/resume
        // cycle.
        session.setSynchronizerListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().navigateTo(Analytics.Screen.SettingsLinks, this);
        // Set again on every resume because onPause clears it.
        session.setSynchronizerListener(noOpCallback());

        // A VIEW intent means the screen was opened from a confirm link; any other intent, or
        // none, leads to the list path.
        if( getIntent() != null && "android.intent.action.VIEW".equals(getIntent().getAction()) ) {
            handleConfirmIntent(getIntent());
        } else {
            ensureLoggedIn(new Runnable() {
                @Override
                public void run() {
                    // Checked after the login wait: an anonymous uid closes the screen instead of
                    // loading links.
                    if( AccountHelper.hasAnonymousUid(LinksSettingsActivity.this) ) {
                        LOG.warn("Cannot view this screen unless logged in");
                        finish();
                    } else {
                        reloadLinks();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        LOG.debug("Starting");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LOG.debug("Stopping");
        super.onStop();
    }

    private void reloadLinks() {
        // Repeatedly removes the row at index staticPreferenceCount until only the XML rows
        // remain. For example, with 3 static rows and 5 in total, it removes the row at index 3
        // twice.
        while( getPreferenceScreen().getPreferenceCount() > staticPreferenceCount ) {
            getPreferenceScreen().removePreference(getPreferenceScreen().getPreference(staticPreferenceCount));
        }

        // Filled by the background action and read by the success Runnable; the holder object is
        // final so both anonymous classes can share it.
        final ServerModels.UserLinks links = new ServerModels.UserLinks();

        ServerTask task = new ServerTask(session, new ServerAction() {
            @Override
            public void run() {
                links.list.addAll(((MelroroApp)getApplication()).getServer().getUserLinks().list);
            }
        }, new Runnable() {
            @Override
            public void run() {
                for( final ServerModels.UserLink link : links.list ) {
                    Preference preference = new Preference(LinksSettingsActivity.this);

                    // Title rules in order: a null name shows the email. Otherwise a Facebook id
                    // appends " (FB)", or failing that a Google id appends " (Google)", or else
                    // the bare name is used. A link with both ids is labelled FB because that
                    // check comes first.
                    if( link.name == null ) {
                        preference.setTitle(link.email);
                    } else if( link.facebookId != null ) {
                        preference.setTitle(link.name + " (FB)");
                    } else if( link.googleId != null ) {
                        preference.setTitle(link.name + " (Google)");
                    } else {
                        preference.setTitle(link.name);
                    }

                    // Status selects the summary and the click action. Initiated deletes on a
                    // single click, Requested opens the confirm/ignore dialog, and Confirmed asks
                    // before deleting. Any other status gets a row with only a title and no click
                    // listener.
                    ServerModels.UserLinkStatus status = link.status;
                    if( status == ServerModels.UserLinkStatus.Initiated ) {
                        preference.setSummary(R.string.summary_unconfirmed);
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Analytics.getInstance().clicked("link_delete_unconfirmed");
                                deleteLink(link);
                                return true;
                            }
                        });
                    } else if( status == ServerModels.UserLinkStatus.Requested ) {
                        preference.setSummary(R.string.summary_awaiting_confirm);
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Analytics.getInstance().clicked("link_confirm_or_ignore");
                                showConfirmDialog(link);
                                return true;
                            }
                        });
                    } else if( status == ServerModels.UserLinkStatus.Confirmed ) {
                        preference.setSummary(R.string.summary_confirmed);
                        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Confirmed links need an extra confirmation before deletion,
                                // unlike Initiated links.
                                ActivityHelper.showConfirm(LinksSettingsActivity.this,
                                        getString(R.string.pref_link_delete),
                                        "pref_link_cancel", new Runnable() {
                                            @Override
                                            public void run() {
                                                Analytics.getInstance().clicked("link_delete_confirmed");
                                                deleteLink(link);
                                            }
                                        });
                                return true;
                            }
                        });
                    }

                    getPreferenceScreen().addPreference(preference);
                }
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception exception) {
                ActivityHelper.showServerError(LinksSettingsActivity.this, exception);
            }
        });

        task.setProgressDialog(ActivityHelper.showTaskProgress(LinksSettingsActivity.this, task,
                R.string.progress_link_loading, "pref_link_loading"));
        task.execute();
    }

    /**
     * Mutable box that carries the title from the background action of loadLinkForConfirm to its
     * success callback.
     */
    class LinkTitleHolder {
        String title;
    }

    /**
     * Fetches the link named by the token and builds its title from the name, or from the email
     * when the name is null or empty. Then requireLogin must pass before confirmLink shows the
     * dialog. Any failure shows an error and then finishes the activity.
     */
    private void loadLinkForConfirm(final String confirmToken) {
        final LinkTitleHolder titleHolder = new LinkTitleHolder();

        ServerTask task = new ServerTask(session, new ServerAction() {
            @Override
            public void run() {
                ServerModels.UserLink link = server.getUserLink(confirmToken);
                if( link.name == null || link.name.length() == 0 ) {
                    titleHolder.title = link.email;
                } else {
                    titleHolder.title = link.name;
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                requireLogin(titleHolder.title, new Runnable() {
                    @Override
                    public void run() {
                        confirmLink(confirmToken, titleHolder.title);
                    }
                });
            }
        }, new Releaser<Exception>() {
            @Override
            public void releaseValue(Exception exception) {
                Runnable finishAction = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };

                // A 404 for the token is reported with the already-confirmed message instead of
                // the generic handling.
                if( exception instanceof Server.ServerException && ((Server.ServerException)exception).getStatusCode() == 404 ) {
                    ActivityHelper.showErrorMessageWithAction(LinksSettingsActivity.this, getString(R.string.dialog_link_confirm_error_already_confirmed),
                            exception, "pref_link_not_found", finishAction);
                } else {
                    ActivityHelper.handleErrorWithAction(LinksSettingsActivity.this, exception, finishAction);
                }
            }
        });

        task.setProgressDialog(ActivityHelper.showTaskProgress(LinksSettingsActivity.this, task,
                R.string.progress_link_loading, "pref_link_loading"));
        task.execute();
    }

    /**
     * Handles three cases. Anonymous users are offered login, and if they cancel the screen closes
     * without running action. A non-anonymous user whose Server is not logged in sees a
     * login-failure message, and action is skipped. Only a logged-in, non-anonymous user gets
     * action run.
     */
    void requireLogin(String title, Runnable action) {
        if( AccountHelper.hasAnonymousUid(LinksSettingsActivity.this) ) {
            LOG.debug("User is anonymous");

            // The dialog title is empty; the message carries the link's title.
            ActivityHelper.showTitledConfirmWithCancel(LinksSettingsActivity.this, "", getString(R.string.link_new_not_logged_in_description, title),
                    "pref_link_new_not_logged_in", new Runnable() {
                        @Override
                        public void run() {
                            LOG.debug("User wants to login");

                            ActivityHelper.openLoginFragment(LinksSettingsActivity.this);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            LOG.debug("User cancelled login");

                            finish();
                        }
                    });
        } else if( !(server.isLoggedIn()) ) {
            ActivityHelper.showErrorMessage(LinksSettingsActivity.this, getString(R.string.status_login_failed), null, "pref_link_confirm_login_failure");
        } else {
            action.run();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
