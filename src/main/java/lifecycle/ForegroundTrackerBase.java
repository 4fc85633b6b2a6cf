package lifecycle;

import android.content.SharedPreferences;
import android.os.Message;

import app.analytics.log.LogEntry;
import app.analytics.log.Session;
import app.analytics.log.SessionManager;
import app.analytics.util.NotificationPermissionChecker;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.display.PendingActionHandler;
import app.notification.NotificationSender;

public abstract class ForegroundTrackerBase {

  // ########## CLASS VARIABLES ##########

  public boolean inForeground = false;

  public NotificationSender sessionTracker;

  public final SessionHost listener;

  public interface SessionHost {
  }

  // ########## CONSTRUCTIONS ##########


  public ForegroundTrackerBase(SessionHost listener) {
    this.listener = listener;
  }

  // ########## ACTIVITY LIFECYCLE ##########

  public void setInForeground(final boolean newValue) {
    // Setting the current value again does nothing, and the campaign refresh runs only on an actual
    // change.
    if (inForeground != newValue) {
      inForeground = newValue;

      // listener must be an AnalyticsCore.ForegroundListener, otherwise this cast throws
      // ClassCastException.
      AnalyticsCore core = ((AnalyticsCore.ForegroundListener) listener).core;
      SessionManager sessionManager = core.sessionManager;
      // sessionManager keeps its own flag. When it already matches, the session work is skipped
      // but campaigns are still refreshed.
      if (sessionManager.sessionActive != newValue) {
        sessionManager.sessionActive = newValue;
        if (newValue) {
          SdkState state = SdkState.INSTANCE;
          // Notification permission is stored as the string "true" or "false", and only when a
          // context exists.
          if (state.context != null) {
            boolean notificationAuthorized =
                    NotificationPermissionChecker.isNotificationAuthorized(state.context);
            SdkState.putData("notificationAuthorization" , notificationAuthorized ? "true" : "false");
          }

          //Reset any stored background state.
          sessionManager.passedInBackgroundLocalSessionId = null;
          sessionManager.passedInBackgroundAtMillis = null;

          sessionManager.savePassedInBackground();

          // Each return to foreground cancels the end-of-session alarm and posts message 2 to the
          // handler.
          sessionManager.cancelEndSessionAlarm();
          PendingActionHandler handler = sessionManager.pendingActionHandler;
          Message rearmTimeout = Message.obtain(handler.handler, 2);
          handler.handler.sendMessage(rearmTimeout);

          //Count a new app launch when no session is active.
          if (sessionManager.currentSession == null) {
            // A missing count starts at 0, so the first launch stores 1.
            int appLaunchCount = state.preferences.getInt("app_launch_count", 0) + 1;
            SharedPreferences.Editor editor = state.preferences.edit();
            editor.putInt("app_launch_count", appLaunchCount);
            editor.apply();
          }
          sessionManager.logAutomatic(LogEntry.LogType.AUTOMATIC, "FALogNameEnterForeground");
        } else {
          sessionManager.logAutomatic(LogEntry.LogType.AUTOMATIC, "FALogNameEnterBackground");

          // Background time and session id are saved together. With no current session the stored
          // id is null.
          sessionManager.passedInBackgroundAtMillis = System.currentTimeMillis();

          //Store the local session id that is used when the app goes to background.
          Session session = sessionManager.currentSession;
          sessionManager.passedInBackgroundLocalSessionId =
              session != null ? session.sessionLocalId : null;
          sessionManager.savePassedInBackground();
          sessionManager.setEndSessionAlarm(sessionManager.sessionTimeOut);
        }
      }

      ((AnalyticsCore.ForegroundListener) listener).core.appInfo.refresh();
    }
  }
}
