/*
 * Runs one activity lifecycle event on the dispatcher's executor. When the dispatcher is ready and
 * an activity is present, it passes the state and the application context to SdkClient. Only for
 * the state that FlagUtil.same matches against 3 does it also read the activity's intent and hand
 * it to a ReferralTask on the EventCollector executor.
 */
package app.aldabex.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.events.EventCollector;
import app.events.ReferralTask;

import app.util.FlagUtil;

public class ActivityEventTask implements Runnable {

    public ActivityEventTask(final ClientDispatcher   dispatcher,
      final int      lifecycleState,
      final Activity activity,
      final Bundle   savedState) {
    clientProxy = dispatcher;
    this.lifecycleState = lifecycleState;
    this.activity = activity;
    this.savedState = savedState;
  }

  @Override
  public void run() {
    // Checked again here because the state may have changed between queueing this task and running
    // it.
    if(ClientDispatcher.isActive(clientProxy)) {
      SdkClient client = SdkClient.instance;
      if(activity != null) {
        Intent intent;
        try {
          client.handleLifecycleEvent(lifecycleState, activity.getApplicationContext());
          if(!FlagUtil.same(lifecycleState, 3)) {
            return;
          }
          intent = activity.getIntent();
        }
        catch(Throwable e) {
          client.reportError(String.format("AldabexClient::activityEvent(withActivity) -> got exception: %s", e.getMessage()),
              null);
          return;
        }
        try {
          EventCollector.executor.execute(new ReferralTask(intent));
        }
        catch(Throwable ignored) {}
      }
    }
  }

  public final ClientDispatcher clientProxy;
  public final int              lifecycleState;
  public final Activity         activity;
  public final Bundle           savedState;
}
