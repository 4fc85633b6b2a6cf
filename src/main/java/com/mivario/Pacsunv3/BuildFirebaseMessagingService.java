package com.mivario.pacsunv3;

import android.os.Bundle;
import android.os.Message;

import androidx.collection.ArrayMap;

import app.analytics.AnalyticsSdk;
import app.tracking.sdk.internal.campaign.CampaignData;
import push.token.TokenManager;
import app.analytics.util.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hands the payload's "message" entry to the SDK's campaign receiver, and passes new push tokens
 * to the SDK's token manager. Both do nothing while the SDK is not initialised.
 */
public final class BuildFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intrinsics.checkNotNullParameter(remoteMessage, "p0");
        super.onMessageReceived(remoteMessage);
        Logger logger = AnalyticsSdk.logger;
        // Build the data map from the message bundle, leaving out the reserved keys
        if(remoteMessage.n == null) {
            Bundle bundle = remoteMessage.m;
            ArrayMap data = new ArrayMap();
            for(Object key: bundle.keySet()) {
                Object value = bundle.get(((String)key));
                // Only String values are kept; entries of any other type are dropped.
                if(value instanceof String) {
                    String name = (String)key;
                    if(!name.startsWith("google.") && !name.startsWith("gcm.") && !name.equals("from") && !name.equals("message_type") && !name.equals("collapse_key")) {
                        data.put(((String)key), ((String)value));
                    }
                }
            }
            // The map is cached on the message, so later reads of the same message skip this
            // filtering.
            remoteMessage.n = data;
        }
        // Null when the payload has no "message" key; the log line then shows "null".
        String message = (String)remoteMessage.n.get("message");
        logger.debug("FCM push payload " + message);
        // A push received before SDK initialisation is logged but never parsed or delivered.
        if(AnalyticsSdk.isInitialized(AnalyticsSdk.config)) {
            CampaignData campaignData = CampaignData.parse(message);
            // Payloads that don't parse into campaign data are ignored.
            if(campaignData != null) {
                AnalyticsSdk.config.receiver.onMessage(campaignData);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "p0");
        super.onNewToken(token);
        if(AnalyticsSdk.isInitialized(AnalyticsSdk.config)) {
            TokenManager tokenManager = AnalyticsSdk.config.tokenManager;
            Message message = Message.obtain(tokenManager.handler, 4);
            // Token and type are written before the message is sent, so the handler sees the new
            // values when it processes it.
            tokenManager.settings.token = token;
            tokenManager.settings.tokenType = 1;
            tokenManager.handler.sendMessage(message);
        }
    }
}
