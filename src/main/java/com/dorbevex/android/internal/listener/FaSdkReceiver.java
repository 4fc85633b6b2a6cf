/*
 * Handles the SDK's own broadcasts and some system events, routing each action to the session,
 * notification, geofence and pending-action parts of the analytics core. onReceive first calls
 * AnalyticsBridge.sendEvent(this) and stops when it returns false; the component fields it then
 * uses are the ones onChanged copies from an AnalyticsCore. Geofence transitions come from Google
 * Play services when these are available, otherwise from the Huawei service through
 * handleGeofenceIntent. Both paths log entering or leaving an area with the geofence id. Boot
 * handling resets geofences, runs pending actions and shows again the stored notifications that
 * are still unread, undismissed and unexpired.
 */
package com.dorbevex.android.internal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import app.config.SettingsListener;
import app.host.main.AnalyticsBridge;
import app.analytics2.AnalyticsCore;
import campaign.push.PushData;
import app.analytics2.SdkState;
import app.analytics.FollowAnalytics.AnalyticsSettings;
import app.analytics2.ActionInfo;
import app.campaigns.content.Campaign;
import app.geofence.GeofenceManager;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.notification.NotificationSender;
import app.display.PendingActionHandler;
import push.message.PushMessage;
import push.message.PushMessageStore;
import app.analytics.util.Logger;
import com.google.android.gms.location.GeofencingEvent;

import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;

import java.util.HashMap;
import java.util.List;

public class FaSdkReceiver extends BroadcastReceiver implements SettingsListener {
    public SessionManager sessionManager;
    public final Logger logger = new Logger(getClass());
    public NotificationSender notificationSender;
    public GeofenceManager geofenceManager;
    public PendingActionHandler actionHandler;

    /**
     * Builds an explicit intent aimed at this receiver, so only the action string decides which
     * branch of onReceive runs.
     */
    public static Intent createIntent(Context context, String targetAction) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(targetAction);
        return intent;
    }

    @Override
    public void onChanged(AnalyticsCore core) {
        sessionManager = core.sessionManager;
        notificationSender = core.notificationSender;
        geofenceManager = core.geofenceManager;
        actionHandler = core.pendingActionHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AnalyticsBridge.sendEvent(this)) {
            Log.d(getClass().getName(), "FollowAnalytics SDK not initialized...");
            return;
        }

        String action = intent.getAction();
        if ("android.intent.action.REBOOT".equalsIgnoreCase(action) || "android.intent.action.BOOT_COMPLETED".equals(action)) {
            // Geofence preferences are cleared first, so syncGeofences starts from empty
            // preferences.
            geofenceManager.preferences.edit().clear().apply();
            geofenceManager.syncGeofences();
            actionHandler.triggerExecution();
            // Notifications are shown again only when SdkState allows it, and each uses its stored
            // message date as its time, not the current time.
            if (SdkState.isAllowed()) {
                for (AnalyticsSettings item : notificationSender.messageStore.database.getPushMessages("filter_notification")) {
                    if (!item.isRead() && !item.isNotificationDismissed() && !item.isExpired()) {
                        notificationSender.showNotification(PushData.parse(((PushMessage) item).payload.toString()), item.getDate().getTime());
                    }
                }
            }
        } else if ("com.dorbevex.android.session".equalsIgnoreCase(action)) {
            sessionManager.closeSession();
        } else if ("com.dorbevex.android.send".equalsIgnoreCase(action)) {
            actionHandler.triggerExecution();
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(action)) {
        } else if ("com.dorbevex.android.geofencing".equalsIgnoreCase(action)) {
            int transition;
            if (SdkState.isGooglePlayAvailable()) {
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                // With a null event, errorCode and transition are both -1; with no error, -1 means
                // success.
                int errorCode = event == null ? -1 : event.hasError() ? event.getErrorCode() : -1;
                transition = event == null ? -1 : event.getGeofenceTransition();
                // Only 1, 2 and 4, the Google enter, exit and dwell codes, are kept; anything else
                // becomes -1. Example: a dwell event (4) passes this check but is not logged
                // below, since only 1 and 2 are.
                if (!(transition == 1 || transition == 2 || transition == 4)) {
                    transition = -1;
                }
                List<com.google.android.gms.location.Geofence> geofences = event == null ? null : event.getTriggeringGeofences();
                Location location = event == null ? null : event.getTriggeringLocation();
                // On error, the intent is logged at level 4 and the geofences are not read.
                if (errorCode != -1) {
                    logger.log("Unable to create geofencing event from intent (code " + errorCode + "):\n" + intent, 4);
                } else if (transition == 1 || transition == 2) {
                    for (com.google.android.gms.location.Geofence geofence : geofences) {
                        String geofenceItem = geofence.getRequestId();
                        if (transition == 2) {
                            sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameUserExitedArea", geofenceItem);
                        } else {
                            sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameUserEnteredArea", geofenceItem);
                        }
                    }
                }
            } else if (SdkState.getGeofenceService() != null) {
                handleGeofenceIntent(intent);
            }
        } else if ("com.dorbevex.android.notification.content".equalsIgnoreCase(action)) {
            notificationSender.onNotificationOpened(intent);
        } else if ("com.dorbevex.android.notification.locale".equalsIgnoreCase(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The payload is the "message" extra parsed as PushData; with no extras, or a null
                // result from parse, nothing more happens.
                PushData message = PushData.parse(extras.getString("message"));
                if (message != null) {
                    // Silent notifications are not shown. A repeatable campaign is kept and reset so
                    // it can trigger again; any other is deleted.
                    Campaign campaign = notificationSender.campaignRepository.getCampaign(message.identifier);
                    // If no stored campaign has this identifier, nothing is shown.
                    if (campaign != null) {
                        if (!message.isSilent()) {
                            notificationSender.showNotification(message, System.currentTimeMillis());
                        }
                        if (campaign.isTriggerRepeatable()) {
                            campaign.isTriggered = false;
                            notificationSender.campaignRepository.updateCampaignState(campaign);
                        } else {
                            campaign.delete(notificationSender.campaignRepository);
                        }
                    }
                }
            }
        } else if ("com.dorbevex.android.notification.dismiss".equalsIgnoreCase(action)) {
            ActionInfo pushData = notificationSender.parseNotificationIntent(intent);
            PushMessageStore messageStore = notificationSender.messageStore;
            // The stored record may be missing. The dismissal is tracked either way, as the
            // "push.dismiss" action of the push.
            PushMessage record = messageStore.findMessage(pushData.messageId);
            if (record != null) {
                record.isNotificationDismissed = true;
                messageStore.saveMessage(record);
            }
            // The event is logged under the opened-from-push name with two parameters:
            // campaign_identifier gets the message id and alertIdentifier gets the alert
            // identifier.
            HashMap<String, Object> parameters = new HashMap<>(2);
            parameters.put("campaign_identifier", pushData.messageId);
            parameters.put("alertIdentifier", pushData.identifier);
            notificationSender.sdkLogger.logWithMap(LogEntry.LogType.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", parameters);
        } else if ("android.intent.action.MY_PACKAGE_REPLACED".equalsIgnoreCase(action)) {
            // After an app update the SDK is flagged to authenticate again, and message 9 is sent
            // to the pending-action handler.
            SdkState.setShouldAuthenticate(true);
            Message message = Message.obtain(actionHandler.handler, 9);
            actionHandler.handler.sendMessage(message);
        }
    }

    /**
     * Huawei counterpart of the Google geofence branch. A null or failed GeofenceData is logged
     * with code -1 or its own error code. Otherwise, conversions 1 and 2 are logged as entering
     * and exiting each listed geofence by its unique id, and other values are ignored.
     */
    public final void handleGeofenceIntent(Intent intent) {
        GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
        if (geofenceData == null || geofenceData.isFailure()) {
            logger.log("Unable to create geofence data from intent (code " + (geofenceData != null ? geofenceData.getErrorCode() : -1) + "):\n" + intent, 4);
            return;
        }
        int transitionType = geofenceData.getConversion();
        if (transitionType == 1 || transitionType == 2) {
            for (Geofence geofence : geofenceData.getConvertingGeofenceList()) {
                String geofenceItem = geofence.getUniqueId();
                if (transitionType == 2) {
                    sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameUserExitedArea", geofenceItem);
                } else {
                    sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameUserEnteredArea", geofenceItem);
                }
            }
        }
    }
}
