/*
 * Exposes general SDK functions to JavaScript: custom and error events, location, user id,
 * key/value data, device and user ids, opt-in flags for analytics and notifications, the
 * notification settings screen, and the in-app review prompt. Most methods check
 * FollowAnalytics.isInitialized and then do nothing or report false. setUserId, setData, getData,
 * the id and version getters, and requestInAppReview make no such check here. Boolean answers are
 * returned as the strings "true" or "false". The opt-in setters persist to SharedPreferences and
 * then resume logging, flush, or trigger pending actions.
 */
package app.jsbridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import app.analytics.FollowAnalytics;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.analytics.util.NotificationPermissionChecker;
import app.analytics2.SdkState;
import app.config.OptOutPreferences;
import app.config.PushPreferences;

import java.util.Date;

public class SdkBridge {
    @JavascriptInterface
    public void logEvent(String name, String details) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // Both logEvent forms record a CUSTOM entry. The two-argument form also attaches the
            // details string.
            FollowAnalytics.config.sessionManager.logAutomaticWithDetails(LogEntry.LogType.CUSTOM, name, details);
        }
    }

    @JavascriptInterface
    public void logEvent(String name) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.sessionManager.logAutomatic(LogEntry.LogType.CUSTOM, name);
        }
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        FollowAnalytics.setUserId(userId);
    }

    @JavascriptInterface
    public void setData(String key, String value) {
        // getData below reads preferences directly under a fixed prefix plus the key, so it only
        // finds values that putData stores under that same name.
        SdkState.putData(key, value);
    }

    @JavascriptInterface
    public String getData(String key) {
        String result = null;
        SharedPreferences preferences = SdkState.INSTANCE.preferences;
        if (preferences != null) {
            // Returns null when preferences are missing or the key is absent. Unlike
            // CampaignBridge data, keys here are not scoped to a campaign.
            result = preferences.getString("com.followanalytics.data." + key, null);
        }
        return result;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return FollowAnalytics.getDeviceId();
    }

    @JavascriptInterface
    public String getUserId() {
        return FollowAnalytics.getUserId();
    }

    @JavascriptInterface
    public String getSDKVersion() {
        return "7.3.0";
    }

    @JavascriptInterface
    public String getSDKPlatform() {
        return "android";
    }

    @JavascriptInterface
    public void logError(String reason) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // Both logError forms record an ERROR entry. The two-argument form passes the code and
            // the message as name and details.
            FollowAnalytics.config.sessionManager.logAutomatic(LogEntry.LogType.ERROR, reason);
        }
    }

    @JavascriptInterface
    public void logError(String code, String message) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.sessionManager.logAutomaticWithDetails(LogEntry.LogType.ERROR, code, message);
        }
    }

    @JavascriptInterface
    public boolean logLocation(double latitude, double longitude) {
        // Short-circuits to false when the SDK is not initialized. Otherwise it returns whatever
        // sessionManager.logLocation reports.
        return FollowAnalytics.isInitialized(FollowAnalytics.config) &&
                FollowAnalytics.config.sessionManager.logLocation(latitude, longitude);
    }

    @JavascriptInterface
    public String getOptInAnalytics() {
        boolean result = FollowAnalytics.isInitialized(FollowAnalytics.config) &&
                FollowAnalytics.config.optOutPreferences.optIn;
        // Reports false both when opted out and when the SDK is not initialized.
        return result ? "true" : "false";
    }

    @JavascriptInterface
    public void setOptInAnalytics(boolean value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            OptOutPreferences optOutPreferences = FollowAnalytics.config.optOutPreferences;
            // Acts only on a real change, so a repeated call neither rewrites the preference nor
            // logs the opt-out event again.
            if (value != optOutPreferences.optIn) {
                optOutPreferences.optIn = value;
                optOutPreferences.preferences.edit()
                        .putBoolean("followanalytics.configuration.optout", optOutPreferences.optIn).apply();
                FollowAnalytics.logger.debug("Opt-in for analytics : " + FollowAnalytics.config.optOutPreferences.optIn);
                // Opting in resumes logging. Opting out records a SYSTEM "FALogNameUserOptedOut"
                // entry at the current time and flushes pending logs.
                if (value) {
                    FollowAnalytics.config.sessionManager.resumeLogging();
                } else {
                    SessionManager sessionManager = FollowAnalytics.config.sessionManager;
                    sessionManager.logAt(new Date(), LogEntry.LogType.SYSTEM, "FALogNameUserOptedOut");
                    sessionManager.flushLogs();
                }
            }
        }
    }

    @JavascriptInterface
    public String getOptInNotifications() {
        boolean result = FollowAnalytics.isInitialized(FollowAnalytics.config) &&
                SdkState.INSTANCE.pushPreferences.pushAuthorized;
        return result ? "true" : "false";
    }

    @JavascriptInterface
    public void setOptInNotifications(boolean value) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            SdkState state = SdkState.INSTANCE;
            PushPreferences pushPreferences = state.pushPreferences;
            // Only the preference write depends on a change. The debug log and triggerExecution
            // run on every initialized call, even when the value is already set.
            if (pushPreferences.pushAuthorized != value) {
                pushPreferences.pushAuthorized = value;
                pushPreferences.preferences.edit().putBoolean("push_authorization", pushPreferences.pushAuthorized).apply();
            }
            FollowAnalytics.logger.debug("Opt-in for notifications : " + state.pushPreferences.pushAuthorized);
            FollowAnalytics.config.pendingActionHandler.triggerExecution();
        }
    }

    @JavascriptInterface
    public String isRegisteredForPushNotifications() {
        // Requires both initialization and SdkState.isAllowed().
        boolean result = FollowAnalytics.isInitialized(FollowAnalytics.config) && SdkState.isAllowed();
        return result ? "true" : "false";
    }

    /**
     * Opens the system settings to allow the user to give a permission to send push notifications,
     * if not already done.
     */
    @JavascriptInterface
    public void openNotificationSettingsIfNeeded() {
        if (!FollowAnalytics.isInitialized(FollowAnalytics.config)) return;
        Context context = FollowAnalytics.config.context;
        // Returns early when notifications are already authorized, so no settings screen opens.
        if (NotificationPermissionChecker.isNotificationAuthorized(context)) return;
        Intent intent = new Intent();
        // config.context may not be an Activity, and starting an activity from such a context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int apiVersion = Build.VERSION.SDK_INT;
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // From API 26 the package goes in Settings.EXTRA_APP_PACKAGE. Older versions receive the
        // package name and uid as plain extras.
        if (apiVersion >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        context.startActivity(intent);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void requestInAppReview() {
        // Unlike CampaignBridge, this requests the review without dismissing anything or logging
        // an event.
        FollowAnalytics.showInAppReview();
    }
}
