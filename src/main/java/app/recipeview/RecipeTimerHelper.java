/*
 * Keeps a process-wide registry of recipe countdown timers, each shown by a notification tagged
 * recipe_timer whose id is also the timer id. showTimer posts the notification, starts a
 * CountDownTimer that refreshes the remaining time every second, and stores the RecipeTimer in the
 * map; addSeconds restarts that countdown with a later end. When a countdown finishes in the
 * foreground, listeners or the recipe view activity take over; otherwise the notification turns
 * into an alarm notification. The alarm ringtone plays in both cases. restoreTimers rebuilds
 * timers from the extras of notifications still showing. init must run before getInstance is used
 * or any countdown finishes.
 */
package app.recipeview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import format.TimeFormatter;
import se.melroro.R;
import se.melroro.common.misc.AppState;
import se.melroro.common.misc.Logging;
import se.melroro.recipeview.NotificationClickReceiver;
import se.melroro.recipeview.RecipeViewActivity;

/**
 * Helper for recipe timers.
 */
public class RecipeTimerHelper {
  private static final Logging.Logger LOG = new Logging.Logger("Kitchen.RecipeTimerHelper");

  /**
   * Set only by init; getInstance returns null until then.
   */
  private static RecipeTimerHelper instance;

  public static void init(Context context) {
    RecipeTimerHelper.instance = new RecipeTimerHelper(context);
    // onFinish asks whether an activity of the app is in front.
    AppState.init((android.app.Application) context.getApplicationContext());
  }

  public static RecipeTimerHelper getInstance() {
    return instance;
  }

  /**
   * handle returns true to claim a finished timer; the first listener that does so ends the loop,
   * and the recipe view is then not launched.
   */
  public interface TimerFinishListener {
    boolean handle(RecipeTimer timer);
  }

  /**
   * Highest id handed out so far, shared by timer ids, notification ids and PendingIntent request
   * codes.
   */
  private int lastId;
  /**
   * Maps an Integer timer id to its RecipeTimer; the map is a raw type, so every read casts.
   */
  private HashMap timers = new HashMap<>();
  private NotificationManager notificationManager;
  private Context context;
  /**
   * Non-null only while an alarm is held; playAlarm does nothing while it is set.
   */
  private Ringtone alarmRingtone;
  private ArrayList<TimerFinishListener> finishListeners = new ArrayList<>();

  public RecipeTimerHelper(Context context) {
    this.context = context;
    notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Runs on every showTimer before posting. The two channel ids must match the ones given to the
   * builder in showTimer and in onFinish: the ongoing channel has low importance and the finished
   * channel has high importance. It also deletes any channel with id recipe_timers_channel.
   */
  private void createChannels() {
    // create channel for ongoing timer

    CharSequence name = context.getString(R.string.ongoing_timers_channel_name);
    NotificationChannel ongoingChannel = new NotificationChannel("recipe_timers_ongoing_channel", name, NotificationManager.IMPORTANCE_LOW);
    ongoingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    notificationManager.createNotificationChannel(ongoingChannel);

    // create channel for finished timers

    name = context.getString(R.string.finished_timers_channel_name);
    NotificationChannel finishedChannel = new NotificationChannel("recipe_timers_finished_channel", name, NotificationManager.IMPORTANCE_HIGH);
    finishedChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

    notificationManager.createNotificationChannel(finishedChannel);

    notificationManager.deleteNotificationChannel("recipe_timers_channel");
  }

  public void addFinishListener(TimerFinishListener finishListener) {
    finishListeners.add(finishListener);
  }

  /**
   * Pushes the end time back and replaces the countdown, because a CountDownTimer's length is
   * fixed when it is built. Example: seconds 60 adds 60000 ms to endTime. An unknown id is
   * ignored.
   */
  public void addSeconds(final int timerId, int seconds) {
    final RecipeTimer timer = (RecipeTimer)timers.get(timerId);
    if (timer != null) {
      timer.endTime += seconds * 1000;
      if (timer.timer != null) {
        // Cancelling first keeps the old countdown from also ticking and firing onFinish.
        timer.timer.cancel();
      }
      timer.timer = startCountDown(timer);
    }
  }

  /**
   * Builds, starts and returns a countdown to timer.endTime that ticks every 1000 ms, measured on
   * elapsedRealtime, which keeps counting through deep sleep. The caller has to keep the result in
   * timer.timer so it can be cancelled.
   */
  public CountDownTimer startCountDown(final RecipeTimer timer)
  {
    int millis = (int)(timer.endTime - SystemClock.elapsedRealtime());

    LOG.debug("Starting count down for recipe %d at %d", timer.recipeId, timer.endTime);

    CountDownTimer timer2 = new CountDownTimer(millis, 1000)
    {
      @Override
      public void onTick(long millisUntilFinished) {
        // Recomputes the time from endTime rather than using millisUntilFinished. The cast comes
        // before the division, so 90500 ms left shows 90 s, and -1500 ms gives -1, which is
        // clamped to 0.
        int remains = (int)(timer.endTime - SystemClock.elapsedRealtime()) / 1000;
        if (remains < 0) remains = 0;

        timer.builder.setContentText(context.getString(R.string.remaining_time_colon, TimeFormatter.formatSeconds(remains)));

        // Uses the same tag and id on every tick, so the notification is updated in place.
        notificationManager.notify("recipe_timer", timer.timerId, timer.builder.build());
      }

      // The RecipeTimer stays in the map after finishing, which lets findExpired return it later.
      @Override
      public void onFinish() {
        // In the foreground the finish is handled inside the app, and the notification is left as
        // it is.
        if (AppState.getInstance().isInForeground()) {
          boolean handled = false;
          for (TimerFinishListener finishListener : finishListeners) {
            if (finishListener.handle(timer)) {
              handled = true;
              break;
            }
          }

          // No listener claimed the timer, so the recipe view is opened as a new task, carrying
          // the timer id.
          if (!handled) {
            LOG.debug("Starting recipe view activity for recipe %d", timer.recipeId);

            // show recipe view

            context.startActivity(instance.createViewIntent(timer.recipeId, timer.timerId));
          }
        }
        else {
          // show note in notification

          timer.builder.setChannelId("recipe_timers_finished_channel");
          // Reuses the ongoing builder, so the title and extras stay, but turns it into a
          // dismissible alarm with vibration on the finished channel.
          timer.builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
          timer.builder.setContentText(context.getString(R.string.time_out));
          timer.builder.setOngoing(false);
          timer.builder.setPriority(NotificationCompat.PRIORITY_MAX);
          timer.builder.setCategory(NotificationCompat.CATEGORY_ALARM);

          // The ongoing notification is removed before the finished one is posted under the same
          // tag and id.
          notificationManager.cancel("recipe_timer", timer.timerId);

          Notification notif = timer.builder.build();
          // Clearing actions drops the abort and one-minute buttons from this notification only;
          // the builder still holds them.
          notif.actions = null;

          // show notification

          notificationManager.notify("recipe_timer", timer.timerId, notif);
        }

        // play alarm

        playAlarm();
      }
    };

    timer2.start();

    return timer2;
  }

  /**
   * Builds and plays a ringtone on the alarm stream only if none is held. The sound comes from the
   * alarm_ringtone preference and falls back to the default alarm, then notification, then
   * ringtone sound.
   */
  public void playAlarm() {
    // play alarm

    if (alarmRingtone == null) {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      String ringtoneString = pref.getString("alarm_ringtone", null);

      Uri ringtone = ringtoneString != null ? Uri.parse(ringtoneString) : null;
      if (ringtone == null) ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      if (ringtone == null) ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      if (ringtone == null) ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

      if (ringtone != null) {
        alarmRingtone = RingtoneManager.getRingtone(context, ringtone);
      }
      else {
        alarmRingtone = null;
      }

      // If getRingtone yields null, nothing plays and the next call tries again.
      if (alarmRingtone != null) {
        alarmRingtone.setStreamType(AudioManager.STREAM_ALARM);
        alarmRingtone.play();
      }
    }
  }

  /**
   * Stops and releases the ringtone so that the next playAlarm builds a fresh one.
   */
  public void stopAlarm() {
    if (alarmRingtone != null) {
      alarmRingtone.stop();
      alarmRingtone = null;
    }
  }

  /**
   * Returns the first timer of the recipe whose endTime has passed, or null. HashMap order is
   * unspecified, so with several expired timers any one may be returned.
   */
  public RecipeTimer findExpired(int recipeId) {
    // Read once, so every timer is compared against the same moment; an endTime equal to it counts
    // as expired.
    long time = SystemClock.elapsedRealtime();

    // find the first timer that has reached its time

    for (Object timero : timers.values()) {
      RecipeTimer timer = (RecipeTimer)timero;

      if (timer.recipeId == recipeId && timer.endTime <= time) return timer;
    }

    return null;
  }

  /**
   * Pre-increment, so with lastId 0 the first id is 1.
   */
  public int nextId() {
    return ++lastId;
  }

  public RecipeTimer getTimer(int timerId) {
    return (RecipeTimer)timers.get(timerId);
  }

  /**
   * Returns the first timer, in unspecified map order, whose description equals the argument.
   * Timers with a null description are skipped, and a null argument matches none.
   */
  public RecipeTimer findByDescription(String description) {
    // find timer with the given description

    for (Object timero : timers.values()) {
      RecipeTimer timer = (RecipeTimer)timero;

      if (timer.description != null && timer.description.equals(description)) return timer;
    }

    return null;
  }

  /**
   * Copies the activity's view intent and adds the timer_id extra. FLAG_ACTIVITY_NEW_TASK is
   * needed because context need not be an Activity, and CLEAR_TOP closes any activities above an
   * existing recipe view. The component is pinned to RecipeViewActivity in this package.
   */
  public Intent createViewIntent(int recipeId, int timerId) {
    Intent viewIntent = new Intent(RecipeViewActivity.createViewIntent(context, recipeId));
    viewIntent.putExtra("timer_id", timerId);
    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    viewIntent.setAction(Intent.ACTION_VIEW);
    viewIntent.setComponent(ComponentName.unflattenFromString(context.getPackageName() + "/" + RecipeViewActivity.class.getName()));
    return viewIntent;
  }

  /**
   * Rebuilds timers from this app's active notifications tagged recipe_timer, reading the extras
   * keys that showTimer writes. Each one found is cancelled and passed back through showTimer,
   * which posts it under a new id. Timers already past their end get null from showTimer and are
   * gone. Finished alarm notifications carry the same tag and extras, so they are cleared here as
   * well.
   */
  public void restoreTimers() {
    // find notifications by the tag, restore them

    StatusBarNotification[] notifs = notificationManager.getActiveNotifications();
    for (int index = 0; index != notifs.length; index++) {
      if ("recipe_timer".equals(notifs[index].getTag())) {
        Bundle extras = notifs[index].getNotification().extras;
        long endTime = extras.getLong("when");
        int recipeId = extras.getInt("recipeId");
        String description = extras.getString("description");
        int scrollY = extras.getInt("scrollY");

        LOG.info("Loaded timer for recipe %d", recipeId);

        // remove notification

        notificationManager.cancel("recipe_timer", notifs[index].getId());

        // adjust ID counter

        if (lastId < notifs[index].getId()) lastId = notifs[index].getId();

        // lastId was just raised to at least the old id, so the id nextId hands out here is larger
        // than it.
        showTimer(recipeId, endTime, description, scrollY);
      }
    }
  }

  /**
   * Keyed by timerId; an existing entry with the same id is replaced.
   */
  public void putTimer(RecipeTimer timer) {
    timers.put(timer.timerId, timer);
  }

  /**
   * Removes only the map entry; cancelling timer.timer and the notification is up to the caller.
   */
  public void removeTimer(int timerId) {
    timers.remove(timerId);
  }

  public void removeFinishListener(TimerFinishListener finishListener) {
    finishListeners.remove(finishListener);
  }

  /**
   * Posts an ongoing notification and starts a countdown for a timer ending at endTime
   * (elapsedRealtime ms), then returns the stored RecipeTimer. If less than one whole second
   * remains, it posts nothing and returns null. Example: 1500 ms ahead gives remains 1 and a
   * timer; 900 ms ahead gives 0 and null.
   */
  public RecipeTimer showTimer(int recipeId, long endTime, String description, int scrollY) {
    int remains = (int)(endTime - SystemClock.elapsedRealtime()) / 1000;

    if (remains > 0) {
      // These extras travel with the notification and are what restoreTimers reads back, so the
      // keys in both places must match.
      Bundle extras = new Bundle();
      extras.putLong("when", endTime);
      extras.putInt("recipeId", recipeId);
      extras.putString("description", description);
      extras.putInt("scrollY", scrollY);

      createChannels();

      // build ongoing notification

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "recipe_timers_ongoing_channel")
              .setOngoing(true)
              .setSmallIcon(R.drawable.ic_notification)
              .setContentTitle(description)
              .setContentText(context.getString(R.string.remaining_time_colon, TimeFormatter.formatSeconds(remains)))
              .setExtras(extras)
              .setPriority(NotificationCompat.PRIORITY_LOW)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      // One id serves as the timer id, the notification id and the request code of all three
      // PendingIntents.
      int requestCode = nextId();

      // set intent which will restore the activity

      Intent viewIntent = createViewIntent(recipeId, requestCode);

      // Adding the parent stack gives the opened recipe view its declared parent for back
      // navigation.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      stackBuilder.addParentStack(RecipeViewActivity.class);
      stackBuilder.addNextIntent(viewIntent);

      builder.setContentIntent(stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      // add stop action intent

      Intent stopIntent = new Intent(context, NotificationClickReceiver.class);
      stopIntent.putExtra("timer_id", requestCode);
      stopIntent.setAction("se.melroro.free.STOP_TIMER");

      // Shares its request code with the one-minute intent but has a different action, so the two
      // PendingIntents stay distinct. FLAG_UPDATE_CURRENT replaces the extras of a matching
      // existing one.
      PendingIntent stopPIntent = PendingIntent.getBroadcast(context, requestCode, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(R.drawable.ic_stop, context.getResources().getString(R.string.abort), stopPIntent);

      // add one minute action intent

      Intent oneMinIntent = new Intent(context, NotificationClickReceiver.class);
      oneMinIntent.putExtra("timer_id", requestCode);
      oneMinIntent.setAction("se.melroro.free.ADD_MINUTE");

      PendingIntent oneMinPIntent = PendingIntent.getBroadcast(context, requestCode, oneMinIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(R.drawable.ic_timer, context.getResources().getString(R.string.one_minute), oneMinPIntent);

      LOG.debug("Adding notification " + requestCode);

      // add notification

      notificationManager.notify("recipe_timer", requestCode, builder.build());

      // add timer to timers list

      RecipeTimer timer = new RecipeTimer();
      timer.recipeId = recipeId;
      timer.timerId = requestCode;
      timer.builder = builder;
      timer.endTime = endTime;
      timer.scrollY = scrollY;
      timer.description = description;

      timer.timer = startCountDown(timer);

      putTimer(timer);

      return timer;
    }
    else {
      return null;
    }
  }
}
