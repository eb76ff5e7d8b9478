/*
 * Mutable record of one timer, filled in and read by RecipeTimerHelper; endTime is on the
 * elapsedRealtime clock.
 */
package app.recipeview;

import android.os.CountDownTimer;

import androidx.core.app.NotificationCompat;

public class RecipeTimer {
  public int timerId;
  public int recipeId;
  public long endTime;
  public int scrollY;
  public NotificationCompat.Builder builder;
  public String description;
  public Runnable finishAction;

  public CountDownTimer timer;
}
