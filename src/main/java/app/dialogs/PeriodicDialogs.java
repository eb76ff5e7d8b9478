/*
 * Runs a staged series of prompts on app start: satisfaction, rating, login and premium, each
 * stage kept as a SatisfactionState. maybeShowPeriodic is the entry point. It stops if a feedback
 * fragment exists or a prompt is already up. On the first run it sets up the preferences; after
 * that it counts each new day the app is opened and shows the current stage's prompt once that
 * count reaches the stage's threshold. The prompt handlers call advanceState (next stage, counter
 * reset) or postponeDialog (same stage, counter reset). The static dialogShowing flag is set when
 * a prompt is built and cleared when it is dismissed, which keeps prompts from stacking. showIfDue
 * is a separate entry point that offers the version history dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.joda.time.LocalDate;

import app.ui.ActivityHelper;
import app.ui.VersionHistoryDialog;

import se.melroro.MelroroApp;
import se.melroro.R;
import se.melroro.common.backend.Server;
import se.melroro.common.backend.ServerModels;
import se.melroro.common.misc.AccountHelper;
import se.melroro.common.misc.Analytics;
import se.melroro.common.misc.Logging;

/**
 * Runs the periodic prompts. Progress is kept in the "Melroro.se" preferences:
 * satisfaction_state (an enum ordinal), satisfaction_days (a counter) and last_opened (today's
 * date as text).
 */
public abstract class PeriodicDialogs {
    private final static Logging.Logger LOG = new Logging.Logger("Melroro.PeriodicDialogs");
    /**
     * Static and shared across activities. It is set by each show method, cleared by that prompt's
     * dismiss listener or by resetShowing, and read by restoreFeedbackFragment.
     */
    private static boolean dialogShowing = false;

    /**
     * Returns true when a stage's day threshold is hit, even if the chosen show method then
     * returns early because the activity is finishing or the step is skipped.
     */
    static public boolean maybeShowPeriodic(final FragmentActivity activity) {
        boolean showing = restoreFeedbackFragment(activity);
        if (showing) {
            return false;
        }

        SharedPreferences sp = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        // The first run records today and starts at eInstalled with a counter of 0. No prompt can
        // appear that day.
        if (!sp.contains("last_opened")) {
            LOG.info("Initializing");

            LocalDate today = LocalDate.now();

            SharedPreferences.Editor editor = sp.edit();
            editor.putString("last_opened", today.toString());
            editor.putInt("satisfaction_state", SatisfactionState.eInstalled.ordinal());
            editor.putInt("satisfaction_days", 0);

            editor.apply();
        } else {
            // The stored ordinal indexes straight into the enum, and a missing value reads as 0,
            // which is eInstalled.
            SatisfactionState satisfactionState = SatisfactionState.values()[sp.getInt("satisfaction_state", 0)];
            // The last stage counts no days; it can only move back. Within this branch the ordinal
            // test always holds, so an anonymous uid sets eRatingDone, and otherwise a lapsed
            // premium sets eLoginDone. In both cases setState resets the counter.
            if (satisfactionState == SatisfactionState.eHasPremium) {
                if (satisfactionState.ordinal() >= SatisfactionState.eLoginDone.ordinal() && AccountHelper.hasAnonymousUid(activity)) {
                    // Not logged in, go back to the login step
                    setState(activity, SatisfactionState.eRatingDone.ordinal());
                } else {
                    // No longer premium, go back to the premium step
                    if (satisfactionState == SatisfactionState.eHasPremium && !((MelroroApp) activity.getApplication()).getAppComponent().isPremium()) {
                        setState(activity, SatisfactionState.eLoginDone.ordinal());
                    }
                }
            } else {
                LocalDate today = LocalDate.now();
                // The counter goes up once per calendar day, found by comparing date strings, or
                // on every call in test mode.
                if (Server.isTestMode() || !sp.getString("last_opened", "").equals(today.toString())) {
                    // Update state for counter
                    int days = 1 + sp.getInt("satisfaction_days", 1);
                    LOG.info("%d days in state '%s'", days, satisfactionState.toString());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("last_opened", today.toString());
                    editor.putInt("satisfaction_days", days);
                    editor.apply();

                    // Showing a prompt does not reset the counter; only the prompt's handlers do.
                    // A prompt closed without any of them therefore comes back on the next counted
                    // day.
                    if (satisfactionState == SatisfactionState.eInstalled && days >= 3) {
                        // New install
                        showSatisfactionDialog(activity);
                        return true;
                    } else if (satisfactionState == SatisfactionState.eSatisfactionDone && days >= 5) {
                        // Satisfied
                        showRatingDialog(activity);
                        return true;
                    } else if (satisfactionState == SatisfactionState.eRatingDone && days >= 10) {
                        // Rated
                        showLoginDialog(activity);
                        return true;
                    } else if (satisfactionState == SatisfactionState.eLoginDone && days >= 15) {
                        // Logged in
                        showPremiumDialog(activity);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only the version history check runs here; the staged prompts are handled by
     * maybeShowPeriodic.
     */
    static public void showIfDue(FragmentActivity activity) {
        boolean shown = restoreFeedbackFragment(activity);
        if (!shown) {
            SharedPreferences sp = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
            showIfEligible(activity, sp);
        }

    }

    /**
     * Ties the feedback form to the stages: cancelling postpones the current stage, and sending
     * (successful or not) moves to the next one.
     */
    static public FeedbackDialogFragment.FeedbackListener createFeedbackListener(Activity activity) {
        return new FeedbackDialogFragment.FeedbackListener() {
            @Override
            public void onCancelled() {
                postponeDialog(activity);
            }
            @Override
            public void onSent() {
                advanceState(activity);
            }
        };
    }

    /**
     * A feedback fragment restored by the FragmentManager has lost its context and listener,
     * because setup is not saved, so they are set again here. Returns true if such a fragment
     * exists or a prompt is already up.
     */
    private static boolean restoreFeedbackFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fbFragment = fm.findFragmentByTag(FeedbackDialogFragment.TAG);
        if (fbFragment != null) {
            ((FeedbackDialogFragment) fbFragment).setup(ServerModels.FeedbackContext.Periodic, createFeedbackListener(activity));
        }

        return fbFragment != null || dialogShowing;
    }

    /**
     * Moves up one ordinal, for example from eRatingDone (2) to eLoginDone (3), with the counter
     * reset. At eHasPremium nothing changes, and the counter is not reset either.
     */
    private static void advanceState(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        int state = sp.getInt("satisfaction_state", 0);
        if (state < SatisfactionState.values().length - 1) {
            state++;
            setState(activity, state);
        }
    }

    /**
     * Resetting the counter with the state makes each stage's threshold count from the moment the
     * stage is entered.
     */
    private static void setState(Activity activity, int state) {
        SharedPreferences sp = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("satisfaction_days", 0);
        editor.putInt("satisfaction_state", state);
        editor.apply();
    }

    /**
     * Lets outside code clear the flag so the next maybeShowPeriodic or showIfDue call is not
     * blocked.
     */
    public static void resetShowing() {
        dialogShowing = false;
    }

    /**
     * Keeps the stage but starts its count again. A rating "later" therefore brings the rating
     * prompt back after five more counted days.
     */
    private static void postponeDialog(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("Melroro.se", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("satisfaction_days", 0);
        editor.apply();
    }

    /**
     * The dialog is shown only if it has not been shown yet, the user is eligible and there is a
     * new version, all as judged by VersionHistoryDialog.
     */
    private static boolean showIfEligible(final FragmentActivity activity, SharedPreferences sp) {
        VersionHistoryDialog dialog = new VersionHistoryDialog(activity, sp);
        if (!dialog.wasShown()) {
            if (dialog.isEligible()) {
                if (dialog.hasNewVersion()) {
                    dialog.createDialog().show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Someone already signed in (no anonymous uid) moves on to eLoginDone without seeing anything.
     */
    private static void showLoginDialog(final Activity activity) {
        if (activity.isFinishing())
            return;

        if (!AccountHelper.hasAnonymousUid(activity)) {
            // Logged in, skip to the next step
            advanceState(activity);
            return;
        }

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Periodic,"login");
        // Set before the dialog is built and cleared only by the dismiss listener below.
        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.satisfaction_login_text)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "login", "cancel");
                        postponeDialog(activity);
                    }
                })
                .setPositiveButton(R.string.satisfaction_login_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "login", "ok");
                        // Agreeing to log in postpones instead of advancing. If the user then
                        // signs in, the next call skips ahead through the check above; if not, the
                        // prompt returns after ten counted days.
                        postponeDialog(activity);
                        ActivityHelper.openLoginFragment(activity);
                    }
                })
                .setNeutralButton(R.string.satisfaction_login_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "login", "never");
                        // Never asks again: the stage moves on to eLoginDone.
                        advanceState(activity);
                    }
                })
                .setNegativeButton(R.string.satisfaction_login_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "login", "later");
                        postponeDialog(activity);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });

        // Outside touches are turned off on the shown dialog, so a back press is the only path to
        // the cancel listener.
        builder.show().setCanceledOnTouchOutside(false);
    }

    private static void showPremiumDialog(final Activity activity) {
        if (activity.isFinishing())
            return;

        // A user who already has premium moves on to eHasPremium without a prompt.
        if (((MelroroApp) activity.getApplication()).getAppComponent().isPremium()) {
            // Has premium, skip to the next step
            advanceState(activity);
            return;
        }

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Periodic,"premium");

        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.satisfaction_premium_text)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "premium", "cancel");
                        postponeDialog(activity);
                    }
                })
                .setPositiveButton(R.string.upgrade_dialog_upgrade_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "premium", "ok");
                        // Upgrading also postpones. If the purchase completes, the next premium
                        // check moves the state on.
                        postponeDialog(activity);
                        ActivityHelper.startPremium(activity, Analytics.PremiumSource.PeriodicDialog);
                    }
                })
                .setNegativeButton(R.string.satisfaction_premium_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "premium", "later");
                        postponeDialog(activity);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });

        builder.show().setCanceledOnTouchOutside(false);
    }

    private static void showRatingDialog(final Activity activity) {
        if (activity.isFinishing())
            return;

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Periodic,"rating");

        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.satisfaction_rating_text)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "rating", "cancel");
                        postponeDialog(activity);
                    }
                })
                .setPositiveButton(R.string.satisfaction_rating_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "rating", "ok");
                        // Advances before opening the rating screen, so the stage counts as done
                        // whether or not a rating is left.
                        advanceState(activity);
                        ActivityHelper.rateApp(activity);
                    }
                })
                .setNeutralButton(R.string.satisfaction_rating_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "rating", "never");
                        advanceState(activity);
                    }
                })
                .setNegativeButton(R.string.satisfaction_rating_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "rating", "later");
                        postponeDialog(activity);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });

        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * The feedback choice leaves the stage alone here; the feedback form's listener later advances
     * it or postpones it. Meanwhile the open fragment blocks new prompts through
     * restoreFeedbackFragment.
     */
    private static void showSatisfactionDialog(final FragmentActivity activity) {
        if (activity.isFinishing())
            return;

        Analytics.getInstance().onModalDismissed(Analytics.ModalType.Periodic,"satisfaction");

        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(R.string.satisfaction_dialog_title)
                .setMessage(R.string.satisfaction_dialog_text)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "satisfaction", "cancel");
                        postponeDialog(activity);
                    }
                })
                .setPositiveButton(R.string.satisfaction_dialog_feedback, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "satisfaction", "feedback");
                        FeedbackDialogFragment.showFeedback(activity, ServerModels.FeedbackContext.Periodic, createFeedbackListener(activity));
                    }
                })
                .setNeutralButton(R.string.satisfaction_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "satisfaction", "ok");
                        advanceState(activity);
                    }
                })
                .setNegativeButton(R.string.satisfaction_dialog_notok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int which) {
                        // The "not ok" choice is logged as "later" and only postpones the stage.
                        Analytics.getInstance().modalDismissedWithMessage(Analytics.ModalType.Periodic, "satisfaction", "later");
                        postponeDialog(activity);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        dialogShowing = false;
                    }
                });

        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * Ordinals are stored in preferences and advanced by adding one, so the order of these
     * constants is the order of the stages. Reordering them would change what every saved value
     * means.
     */
    private enum SatisfactionState {
        eInstalled,
        eSatisfactionDone,
        eRatingDone,
        eLoginDone,
        eHasPremium
    }
}
