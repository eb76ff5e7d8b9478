/*
 * Handles the two actions posted from recipe timer notifications: stopping a timer and extending
 * it by one minute. Both read the timer id from the "timer_id" extra and ignore the intent when it
 * is -1, meaning absent. Both reach timers through the RecipeTimerHelper singleton, logging a
 * warning when it is null. Stopping cancels the timer's own timer, clears its notification under
 * the "recipe_timer" tag, and removes it from the helper, in that order; adding a minute hands 60
 * seconds to the helper.
 */
package se.melroro.recipeview;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.recipeview.RecipeTimer;
import app.recipeview.RecipeTimerHelper;

import se.melroro.common.misc.Logging;

public class NotificationClickReceiver extends BroadcastReceiver {
    private static final Logging.Logger logger = new Logging.Logger("Melroro.NotificationClickReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("se.melroro.free.STOP_TIMER")) {
            final int timerId = intent.getIntExtra("timer_id", -1);
            if (timerId != -1) {
                logger.debug("Timer " + timerId + " canceled");
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                RecipeTimerHelper helper = RecipeTimerHelper.getInstance();
                if (helper != null) {
                    RecipeTimer timer = helper.getTimer(timerId);
                    // An id the helper no longer holds, such as a second tap after the timer was
                    // removed, is ignored without logging.
                    if (timer != null) {
                        timer.timer.cancel();
                        // A tagged notification is cancelled only by the same tag and id pair, so
                        // the timer id doubles as the notification id here.
                        mNotificationManager.cancel("recipe_timer", timerId);
                        helper.removeTimer(timerId);
                    }
                }
                else {
                    logger.warn("RecipeTimerHelper is null");
                }
            }
        } else if (action.equals("se.melroro.free.ADD_MINUTE")) {
            final int timerId = intent.getIntExtra("timer_id", -1);
            if (timerId != -1) {
                logger.debug("Adding one minute to timer " + timerId);

                RecipeTimerHelper helper = RecipeTimerHelper.getInstance();
                if (helper != null) {
                    helper.addSeconds(timerId, 60);
                }
                else {
                    logger.warn("RecipeTimerHelper is null");
                }
            }
        }
    }
}
