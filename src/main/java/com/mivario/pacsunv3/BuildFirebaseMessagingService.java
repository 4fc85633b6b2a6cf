/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the analytics SDK, but only when
 * the SDK is initialized; otherwise each callback is ignored.
 */
package com.mivario.pacsunv3;

import android.os.Bundle;
import android.os.Message;


import app.analytics.FollowAnalytics;
import app.display.PendingActionHandler;
import campaign.push.PushData;
import app.analytics.util.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.internal.Intrinsics;

public final class BuildFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Throws when the message is null, before anything else runs.
        Intrinsics.checkNotNullParameter(remoteMessage, "p0");
        super.onMessageReceived(remoteMessage);
        Logger logger = FollowAnalytics.logger;
        // The data map of the message leaves out the reserved keys
        // Null when the payload has no "message" key; the log line then shows "null".
        String message = remoteMessage.getData().get("message");
        logger.debug("FCM push payload " + message);
        if(FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // A null parse result is dropped without notifying the sender.
            PushData campaignData = PushData.parse(message);
            if(campaignData != null) {
                FollowAnalytics.config.notificationSender.onPushReceived(campaignData);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "p0");
        super.onNewToken(token);
        if(FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            PendingActionHandler actionHandler = FollowAnalytics.config.pendingActionHandler;
            // The message, with code 4, is obtained first; the token and its type are stored on
            // the token manager before sending, so the handler finds them when it runs.
            Message message = Message.obtain(actionHandler.handler, 4);
            actionHandler.tokenManager.token = token;
            actionHandler.tokenManager.tokenType = 1;
            actionHandler.handler.sendMessage(message);
        }
    }
}
