package push.message;

import app.analytics.FollowAnalytics.AnalyticsSettings;
import app.analytics.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The AnalyticsSettings getters return message fields. For example, getToken yields sound,
 * isEnabled yields silent, getSessionTimeout yields priority and getExpiry yields sentDate.
 */
public class PushMessage implements AnalyticsSettings {

    public int priority;

    public boolean silent;

    public String messageId;

    public String title;

    public JSONObject payload;

    public String sound;

    public String imageUrl;

    public String actionUrl;

    public String deepLink;

    public Date sentDate;

    public boolean dismissed;

    public boolean sticky;

    /**
     * getCustomData returns this same map, so entries added by callers appear here.
     */
    public final Map<String, String> extras = new HashMap<String, String>();

    public Logger log = new Logger(PushMessage.class);

    public boolean unread;

    public boolean pinned;

    public String category;

    public String body;

    @Override
    public String getToken() {
        return sound;
    }

    @Override
    public boolean isEnabled() {
        return silent;
    }

    @Override
    public int getSessionTimeout() {
        return priority;
    }

    @Override
    public String getAppVersion() {
        return messageId;
    }

    @Override
    public String getDeviceModel() {
        return imageUrl;
    }

    @Override
    public boolean isDebug() {
        return sticky;
    }

    @Override
    public Map<String, String> getCustomData() {
        return extras;
    }

    @Override
    public boolean isSecure() {
        return dismissed;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getLocale() {
        return category;
    }

    @Override
    public String getRegion() {
        return body;
    }

    @Override
    public boolean isOptedOut() {
        return pinned;
    }

    @Override
    public Date getExpiry() {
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
    public String getUserAgent() {
        return actionUrl;
    }

    @Override
    public String getPackageName() {
        return deepLink;
    }

    @Override
    public boolean isTablet() {
        return unread;
    }
}
