/*
 * Gives JavaScript access to the in-app messages in FollowAnalytics.config.pushMessageStore:
 * listing them, fetching one as JSON, showing one, changing read state and deleting. Each method
 * first checks FollowAnalytics.isInitialized. Without initialization, get returns null, display
 * and the mutators do nothing, and getAll converts a null list. display builds a Campaign subtype
 * from the message's type string. It then either shows the campaign with a captured Context or,
 * for a template whose resources are not ready, posts it to a PendingActionHandler.
 */
package app.jsbridge;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;

import app.analytics.FollowAnalytics;
import app.campaigns.content.Campaign;
import app.campaigns.content.EvaluationCampaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.campaigns.content.InAppUrlCampaign;
import app.campaigns.content.PopupCampaign;
import app.display.PendingActionHandler;
import app.host.main.AnalyticsBridge;
import app.net.FileCacheUtils;
import app.net.InboxMessageJson;
import push.message.ContextCaptureListener;
import push.message.PushMessage;
import push.message.PushMessageStore;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBridge {
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAll() {
        // Only rows matching "filter_in_app" are listed. When the SDK is not initialized, null is
        // handed to messagesToJsonArray instead of a list.
        return InboxMessageJson.messagesToJsonArray(FollowAnalytics.isInitialized(FollowAnalytics.config) ?
                FollowAnalytics.config.pushMessageStore.database.getPushMessages("filter_in_app") :
                null).toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String get(String messageId) {
        // Returns null when the SDK is not initialized, the id is unknown, or messageToJson yields
        // null.
        PushMessage inAppMessage = FollowAnalytics.isInitialized(FollowAnalytics.config) ?
                FollowAnalytics.config.pushMessageStore.findMessage(messageId) :
                null;
        String result = null;
        if (inAppMessage != null) {
            JSONObject json = InboxMessageJson.messageToJson(inAppMessage);
            if (json != null) {
                result = json.toString();
            }
        }
        return result;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void display(String messageId) {
        if (!FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            return;
        }
        PushMessage inAppMessage = FollowAnalytics.config.pushMessageStore.findMessage(messageId);
        if (inAppMessage == null) {
            return;
        }
        // One-element arrays act as out-parameters for the ContextCaptureListener passed to
        // sendEvent. They are read after sendEvent returns, so they must already be filled by
        // then. Otherwise show receives a null Context, or the handler access below throws.
        Context[] contextHolder = new Context[1];
        PendingActionHandler[] handlerHolder = new PendingActionHandler[1];
        AnalyticsBridge.sendEvent(new ContextCaptureListener(inAppMessage, contextHolder, handlerHolder));
        try {
            Campaign inApp = null;
            // Stays true for every branch except "template", where it takes
            // FileCacheUtils.isCampaignReady.
            boolean state = true;
            // Only in-app messages are built. Any other message or an unknown type leaves inApp
            // null, and nothing is shown.
            if (inAppMessage.isInApp) switch (inAppMessage.type) {
                case "native":
                    inApp = PopupCampaign.fromJson(inAppMessage.messageId, inAppMessage.payload);
                    break;
                case "evaluation":
                    inApp = EvaluationCampaign.fromJson(inAppMessage.messageId, inAppMessage.payload);
                    break;
                case "template":
                    inApp = InAppTemplateCampaign.fromJson(inAppMessage.messageId, inAppMessage.payload);
                    state = FileCacheUtils.isCampaignReady(inApp);
                    break;
                case "url":
                    inApp = InAppUrlCampaign.fromJson(inAppMessage.messageId, inAppMessage.payload);
                    break;
            }
            if (inApp != null) {
                // The raw payload is attached after parsing, whichever subtype was built.
                inApp.content = inAppMessage.payload;
                if (state) {
                    inApp.show(contextHolder[0]);
                } else {
                    // template resources are not ready yet: hand the campaign over to the handler
                    PendingActionHandler pendingActionHandler = handlerHolder[0];
                    // This cast holds because only the "template" branch can leave state false.
                    InAppTemplateCampaign templateCampaign = (InAppTemplateCampaign) inApp;
                    // The campaign travels to the handler as a Parcelable in the message's bundle.
                    // What code 3 does is decided by the handler.
                    Message message = Message.obtain(pendingActionHandler.handler, 3);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.dorbevex.android.internal.object.campaigns", templateCampaign);
                    message.setData(bundle);
                    pendingActionHandler.handler.sendMessage(message);
                }
            }
        } catch (JSONException e) {
            // A parse failure in any fromJson is logged at level 4 through the message's own
            // logger, and nothing is shown.
            inAppMessage.log.log("Unable to display In-App. " + e.getMessage(), 4);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void markAsRead(String... identifiers) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // markAsRead goes through the store, while markAsUnread writes state -1 straight to
            // the database.
            FollowAnalytics.config.pushMessageStore.markAsRead(identifiers);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void markAsUnread(String... identifiers) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            PushMessageStore store = FollowAnalytics.config.pushMessageStore;
            // Null or empty id lists are skipped here. markAsRead and delete pass them on
            // unchecked.
            if (identifiers != null && identifiers.length != 0) {
                store.database.updatePushMessageState(-1, identifiers);
            }
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void delete(String... identifiers) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            FollowAnalytics.config.pushMessageStore.deleteMessages(identifiers);
        }
    }
}
