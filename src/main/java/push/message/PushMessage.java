/*
 * Plain data holder for a push or in-app message. Every field is public and mutable, and the
 * getters expose those fields through the AnalyticsSettings interface. PushMessageStore serializes
 * these fields to JSON when it keeps a message for the inbox.
 */
package push.message;

import app.analytics.FollowAnalytics.AnalyticsSettings;
import app.analytics.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each AnalyticsSettings getter returns the message field of the same name, except getIdentifier
 * (messageId), getParameters (extras) and getDate (sentDate).
 */
public class PushMessage implements AnalyticsSettings {

    public int notificationId;

    public boolean isNotificationDismissed;

    /**
     * PushMessageStore uses this as the row key, and a message with a null id is not kept.
     */
    public String messageId;

    public String title;

    /**
     * The store keeps the string form of this payload, so a null payload is stored as the text
     * "null".
     */
    public JSONObject payload;

    public String openingUrl;

    public String contentUrl;

    public String layout;

    public String body;

    /**
     * Must be set before the message is saved, because the store reads its time for the added_time
     * column.
     */
    public Date sentDate;

    /**
     * Decides which archive flag applies in the store, and whether the row is typed as a
     * notification or as an in-app message.
     */
    public boolean isPush;

    public boolean isSilent;

    /**
     * getParameters returns this same map, so entries added by callers appear here.
     */
    public final Map<String, String> extras = new HashMap<String, String>();

    public Logger log = new Logger(PushMessage.class);

    public boolean isInApp;

    /**
     * Stored as state 0 when true and as -1 otherwise.
     */
    public boolean isRead;

    public String type;

    public String category;

    @Override
    public String getOpeningUrl() {
        return openingUrl;
    }

    @Override
    public boolean isNotificationDismissed() {
        return isNotificationDismissed;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public String getIdentifier() {
        return messageId;
    }

    @Override
    public String getContentUrl() {
        return contentUrl;
    }

    @Override
    public boolean isSilent() {
        return isSilent;
    }

    @Override
    public Map<String, String> getParameters() {
        return extras;
    }

    @Override
    public boolean isPush() {
        return isPush;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    @Override
    public Date getDate() {
        return sentDate;
    }

    /**
     * A message carries no expiry date, so it never expires.
     */
    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public boolean isInApp() {
        return isInApp;
    }
}
