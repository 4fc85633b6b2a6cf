/*
 * Serves the notification entries of the push message store to JavaScript. Listing and read-state
 * or delete calls act only after FollowAnalytics.isInitialized succeeds. Single lookups skip that
 * check and go through AnalyticsBridge.
 */
package app.jsbridge;

import android.webkit.JavascriptInterface;

import app.analytics.FollowAnalytics;
import app.host.main.AnalyticsBridge;
import app.net.InboxMessageJson;
import push.message.PushMessageStore;

import org.json.JSONObject;

/**
 * This works like InAppBridge but lists with "filter_notification". Single lookups go through
 * AnalyticsBridge.getAttribute.
 */
public class NotificationBridge {
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getAll() {
        return InboxMessageJson.messagesToJsonArray(FollowAnalytics.isInitialized(FollowAnalytics.config) ?
                FollowAnalytics.config.pushMessageStore.database.getPushMessages("filter_notification") :
                null).toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String get(String messageId) {
        // There is no initialization check here. A null from getAttribute or from messageToJson
        // makes the method return null.
        FollowAnalytics.AnalyticsSettings pushMessage = AnalyticsBridge.getAttribute(messageId);
        String result = null;
        if (pushMessage != null) {
            JSONObject json = InboxMessageJson.messageToJson(AnalyticsBridge.getAttribute(messageId));
            if (json != null) {
                result = json.toString();
            }
        }
        return result;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void markAsRead(String... identifiers) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // Delegates to the store with the ids as given, including null or empty.
            FollowAnalytics.config.pushMessageStore.markAsRead(identifiers);
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void markAsUnread(String... identifiers) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            PushMessageStore store = FollowAnalytics.config.pushMessageStore;
            if (identifiers != null && identifiers.length != 0) {
                // Marks unread by writing state -1 directly to the database, the same way
                // InAppBridge does. A null or empty id list does nothing.
                store.database.updatePushMessageState(-1, identifiers);
            }
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void delete(String... identifiers) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // Deletion goes through the store, whatever the ids contain.
            FollowAnalytics.config.pushMessageStore.deleteMessages(identifiers);
        }
    }
}
