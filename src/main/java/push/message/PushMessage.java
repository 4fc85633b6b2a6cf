package push.message;

import app.analytics.FollowAnalytics.AnalyticsSettings;
import app.analytics.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The AnalyticsSettings getters return message fields. For example, getToken yields openingUrl,
 * isEnabled yields isNotificationDismissed, getSessionTimeout yields notificationId and getExpiry
 * yields sentDate.
 */
public class PushMessage implements AnalyticsSettings {

    public int notificationId;

    public boolean isNotificationDismissed;

    public String messageId;

    public String title;

    public JSONObject payload;

    public String openingUrl;

    public String contentUrl;

    public String layout;

    public String body;

    public Date sentDate;

    public boolean isPush;

    public boolean isSilent;

    /**
     * getCustomData returns this same map, so entries added by callers appear here.
     */
    public final Map<String, String> extras = new HashMap<String, String>();

    public Logger log = new Logger(PushMessage.class);

    public boolean isInApp;

    public boolean isRead;

    public String type;

    public String category;

    @Override
    public String getToken() {
        return openingUrl;
    }

    @Override
    public boolean isEnabled() {
        return isNotificationDismissed;
    }

    @Override
    public int getSessionTimeout() {
        return notificationId;
    }

    @Override
    public String getAppVersion() {
        return messageId;
    }

    @Override
    public String getDeviceModel() {
        return contentUrl;
    }

    @Override
    public boolean isDebug() {
        return isSilent;
    }

    @Override
    public Map<String, String> getCustomData() {
        return extras;
    }

    @Override
    public boolean isSecure() {
        return isPush;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getLocale() {
        return type;
    }

    @Override
    public String getRegion() {
        return category;
    }

    @Override
    public boolean isOptedOut() {
        return isRead;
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
        return layout;
    }

    @Override
    public String getPackageName() {
        return body;
    }

    @Override
    public boolean isTablet() {
        return isInApp;
    }
}
