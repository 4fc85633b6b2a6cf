/*
 * Tracks whether the app has any started activity by counting activity start and stop events, and
 * reports changes to the base class's setInForeground. The foreground is entered on resume once at
 * least one activity is started, and left when a stop brings the count back to zero. The tracker
 * also remembers the last resumed activity. On a fresh activity creation, it forwards an intent
 * flagged as opened from a notification to the session tracker.
 */
package lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.analytics.util.Logger;

@TargetApi(14)
public class ForegroundTracker extends ForegroundTrackerBase implements Application.ActivityLifecycleCallbacks {

  public static final Logger LOG = new Logger(ForegroundTracker.class);

  public int startedCount = 0;

  public Activity currentActivity;

  public final Context context;

  @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    // Only a fresh creation is checked, so an activity recreated with saved state, such as after
    // rotation, does not report the notification opening again.
    if (savedInstanceState == null) {
      Intent intent = activity.getIntent();
      boolean startedFromPushNotification =
          intent.getBooleanExtra("EXTRA_FA_IS_STARTED_FROM_NOTIF", false);
      if (startedFromPushNotification) {
        sessionTracker.onNotificationOpened(intent);
      }
    }
    LOG.debug("onActivityCreated(" + activity + ") : " + startedCount);
  }

  @Override public void onActivityDestroyed(Activity activity) {
    if (startedCount == 0) {
      currentActivity = null;
    }
    LOG.debug("onActivityDestroyed(" + activity + ") : " + startedCount);
  }

  @Override public void onActivityPaused(Activity activity) {
    LOG.debug("onActivityPaused(" + activity + ") : " + startedCount);
  }

  @Override public void onActivityResumed(Activity activity) {
    if (startedCount >= 1) {
      setInForeground(true);
    }

    currentActivity = activity;

    LOG.debug("onActivityResumed(" + activity + ") : " + startedCount);
  }

  @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    //Ignore it
  }

  @Override public void onActivityStarted(Activity activity) {
    startedCount++;
    LOG.debug("onActivityStarted(" + activity + ") : " + startedCount);
  }

  @Override public void onActivityStopped(Activity activity) {
    // This guard keeps an unmatched stop from pushing the count below zero.
    if (startedCount > 0) {
      startedCount--;
    }
    LOG.debug("onActivityStopped(" + activity + ") : " + startedCount);

    if (startedCount == 0) {
      setInForeground(false);
    }
  }

  public ForegroundTracker(Context context, SessionHost listener) {
    super(listener);
    this.context= context;
  }
}
