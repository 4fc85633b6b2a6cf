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
import app.common.model.StoredItem;
import app.host.main.AnalyticsBridge;
import app.analytics2.AnalyticsCore;
import campaign.push.PushData;
import app.analytics2.SdkState;
import app.sdk.core.internal.campaigns.PushMessage;
import app.campaigns.content.Campaign;
import app.geofence.GeofenceManager;
import app.analytics.log.LogEntry;
import app.analytics.log.SessionManager;
import app.notification.NotificationSender;
import app.display.PendingActionHandler;
import app.sdk.core.internal.storage.MessageRecord;
import push.message.PushMessageStore;
import app.analytics.util.Logger;
import b.g.a.b.h.g.x;

import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes SDK broadcasts by action. The components it uses are the ones last supplied through
 * onChanged.
 */
public class FaSdkReceiver extends BroadcastReceiver implements SettingsListener {
    public SessionManager analytics;
    public final Logger logger = new Logger(getClass());
    public NotificationSender notifications;
    public GeofenceManager preferences;
    public PendingActionHandler sender;

    /**
     * Builds an explicit intent for this receiver, so any action set here reaches it directly.
     */
    public static Intent createIntent(Context context, String targetAction) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(targetAction);
        return intent;
    }

    @Override
    public void onChanged(AnalyticsCore core) {
        analytics = core.sessionManager;
        notifications = core.notificationSender;
        preferences = core.geofenceManager;
        sender = core.pendingActionHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When this returns false, every action is dropped.
        if (!AnalyticsBridge.sendEvent(this)) {
            Log.d(getClass().getName(), "FollowAnalytics SDK not initialized...");
            return;
        }

        String a = intent.getAction();
        // REBOOT is matched case-insensitively, while BOOT_COMPLETED must match exactly.
        if ("android.intent.action.REBOOT".equalsIgnoreCase(a) || "android.intent.action.BOOT_COMPLETED".equals(a)) {
            // Stored geofence state is cleared before syncGeofences runs, so the sync does not
            // start from state kept before the reboot.
            preferences.preferences.edit().clear().apply();
            preferences.syncGeofences();
            sender.triggerExecution();
            NotificationSender notificationSender = notifications;
            if (SdkState.isPushEnabled()) {
                // Notifications that are unread, not dismissed and not expired are scheduled
                // again, using the time each was first received.
                for (StoredItem item : (ArrayList<StoredItem>) (ArrayList) notificationSender.messageStore.database.findAll("filter_notification")) {
                    if (!item.isRead() && !item.isDismissed() && !item.isExpired()) {
                        notificationSender.scheduleNotification(PushMessage.parse(((MessageRecord) item).payload.toString()), item.getReceivedDate().getTime());
                    }
                }
            }
        } else if ("com.dorbevex.android.session".equalsIgnoreCase(a)) {
            analytics.closeSession();
        } else if ("com.dorbevex.android.send".equalsIgnoreCase(a)) {
            sender.triggerExecution();
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(a)) {
        } else if ("com.dorbevex.android.geofencing".equalsIgnoreCase(a)) {
            int reqId;
            if (SdkState.isGooglePlayAvailable()) {
                // A value of -1 means there is no error.
                int errorCode = intent.getIntExtra("gms_error_code", -1);
                reqId = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
                // These are the Play services transitions: 1 enter, 2 exit, 4 dwell. Anything else
                // becomes -1. Only enter and exit are logged further down.
                if (!(reqId == 1 || reqId == 2 || reqId == 4)) {
                    reqId = -1;
                }
                ArrayList<x> geofences = null;
                List<byte[]> geofenceObjects = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
                if (geofenceObjects != null) {
                    ArrayList<x> geofences2 = new ArrayList(geofenceObjects.size());
                    for (byte[] obj : geofenceObjects) {
                        // Each list entry is a marshalled parcel. The read position is reset to 0
                        // before decoding, and the parcel is recycled once the geofence is built.
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(obj, 0, obj.length);
                        parcel.setDataPosition(0);
                        x geofence = x.CREATOR.createFromParcel(parcel);
                        parcel.recycle();
                        geofences2.add(geofence);
                    }
                    geofences = geofences2;
                }
                Location location = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
                if (errorCode != -1) {
                    logger.log("Unable to create geofencing event from intent (code " + errorCode + "):\n" + intent, 4);
                } else if (reqId == 1 || reqId == 2) {
                    for (b.g.a.b.i.b_2 geofence2 : geofences) {
                        SessionManager sessionManager = analytics;
                        String geofenceItem = geofence2.d();
                        if (reqId == 2) {
                            sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameUserExitedArea", geofenceItem);
                        } else {
                            sessionManager.logAutomaticWithDetails(LogEntry.LogType.AUTOMATIC, "FALogNameUserEnteredArea", geofenceItem);
                        }
                    }
                }
            } else if (SdkState.getGeofenceService() != null) {
                handleGeofenceIntent(intent);
            }
        } else if ("com.dorbevex.android.notification.content".equalsIgnoreCase(a)) {
            notifications.onNotificationOpened(intent);
        } else if ("com.dorbevex.android.notification.locale".equalsIgnoreCase(a)) {
            NotificationSender notificationSender = notifications;
            Bundle extras = intent.getExtras();
            if (extras != null) {
                PushMessage message = PushMessage.parse(extras.getString("message"));
                if (message != null) {
                    // Silent campaigns are not shown. A campaign with content is kept and marked
                    // as no longer pending; one without content is deleted.
                    Campaign campaign = notificationSender.campaignRepository.findCampaign(message.campaignId);
                    if (campaign != null) {
                        if (!campaign.silent) {
                            notificationSender.showNotification(message);
                        }
                        if (campaign.hasContent()) {
                            campaign.pending = false;
                            notificationSender.campaignRepository.updateCampaign(campaign);
                        } else {
                            notificationSender.campaignRepository.deleteCampaign(campaign);
                        }
                    }
                }
            }
        } else if ("com.dorbevex.android.notification.dismiss".equalsIgnoreCase(a)) {
            NotificationSender notificationSender = notifications;
            PushData pushData = notificationSender.parsePushData(intent);
            PushMessageStore messageStore = notificationSender.messageStore;
            // The stored record may be missing. The dismissal is tracked either way.
            MessageRecord record = messageStore.find(pushData.messageId);
            if (record != null) {
                record.dismissed = true;
                messageStore.update(record);
            }
            notificationSender.tracker.trackDismissed(pushData);
        } else if ("android.intent.action.MY_PACKAGE_REPLACED".equalsIgnoreCase(a)) {
            // After an app update the SDK is set to authenticate again, and message 9 is queued on
            // the action handler.
            SdkState.setShouldAuthenticate(true);
            PendingActionHandler actionHandler = sender;
            Message message = Message.obtain(actionHandler.handler, 9);
            actionHandler.handler.sendMessage(message);
        }
    }

    /**
     * Logs an area entry or exit for each triggering HMS geofence. Missing or failed data is
     * logged with code -1 or its error code.
     */
    public final void handleGeofenceIntent(Intent intent) {
        GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
        if (geofenceData == null || geofenceData.isFailure()) {
            logger.log("Unable to create geofence data from intent (code " + (geofenceData != null ? geofenceData.getErrorCode() : -1) + "):\n" + intent, 4);
            return;
        }
        int transitionType = geofenceData.getConversion();
        // 1 is enter and 2 is exit, the same as on the Play services path. Other conversions are
        // ignored.
        if (transitionType == 1 || transitionType == 2) {
            for (Geofence geofence : geofenceData.getConvertingGeofenceList()) {
                SessionManager sessionManager = analytics;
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
