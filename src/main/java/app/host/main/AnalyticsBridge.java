/*
 * Static helpers around the FollowAnalytics SDK. Each attribute setter and the message lookup
 * first check `FollowAnalytics.isInitialized(FollowAnalytics.config)`. When that fails they return
 * false or null instead of reaching into the config. `sendEvent` hands the static tracker to a
 * caller-supplied listener. Two small utilities classify login configs and escape single quotes in
 * text.
 */
package app.host.main;

import android.util.Log;

import app.analytics.FollowAnalytics;
import app.analytics.attributes.ActionType;
import app.analytics.attributes.AttributeType;
import app.analytics.attributes.UserAttributes;
import app.analytics2.AnalyticsCore;
import app.config.SettingsListener;
import app.config.model.ForceLoginConfig;
import app.config.model.LoginConfig;
import app.config.model.PersistentLoginConfig;

import kotlin.text.StringsKt;

/* Custom Analytics Record Helper */
public final class AnalyticsBridge {

    /**
     * Public and unset here; `sendEvent` refuses to run while it is null.
     */
    public static AnalyticsCore tracker;

    public static final boolean isEligibleEvent(LoginConfig loginCfg)
    {
        // True for any `PersistentLoginConfig`, and for a `ForceLoginConfig` only when its
        // `persistent` flag is set. Any other type, or null, gives false.
        return loginCfg instanceof PersistentLoginConfig ||
                (loginCfg instanceof ForceLoginConfig && ((ForceLoginConfig) loginCfg).persistent);
    }

    public static FollowAnalytics.AnalyticsSettings getAttribute(String str) {
        if (FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            // The key is looked up in the push message store, not in the user attributes.
            return FollowAnalytics.config.pushMessageStore.findMessage(str);
        }
        return null;
    }

    @Deprecated
    public static boolean setGender(Integer num) {
        if (!FollowAnalytics.isInitialized(FollowAnalytics.config)) {
            return false;
        }
        UserAttributes attributes = FollowAnalytics.config.userAttributes;
        // A null value passes this check and goes straight to `setInteger`. Any value other than
        // 1, 2 or 3 is logged at level 4 and rejected.
        if (num != null && num != 1 && num != 2 && num != 3) {
            UserAttributes.logger.log("Gender value must be 1, 2, or 3", 4);
            return false;
        }
        return attributes.setInteger("gender", num);
    }

    public static boolean setDoubleAttribute(String str, Double d) {
        // Short-circuits, so the value is stored only if the SDK is initialized and `isValueValid`
        // accepts it. It is stored as `DOUBLE` with action `NONE`.
        return FollowAnalytics.isInitialized(FollowAnalytics.config) && FollowAnalytics.config.userAttributes.isValueValid(d) && FollowAnalytics.config.userAttributes.setValue(str, d, ActionType.NONE, AttributeType.DOUBLE);
    }

    public static boolean setIntegerAttribute(String str, Integer num) {
        return FollowAnalytics.isInitialized(FollowAnalytics.config) && FollowAnalytics.config.userAttributes.setInteger(str, num);
    }

    public static boolean setLongAttribute(String str, Long l) {
        return FollowAnalytics.isInitialized(FollowAnalytics.config) && FollowAnalytics.config.userAttributes.isValueValid(l) && FollowAnalytics.config.userAttributes.setValue(str, l, ActionType.NONE, AttributeType.LONG);
    }

    /**
     * Returns false after a debug log when `tracker` is null; otherwise it passes the tracker to
     * the listener and returns true. The class lock serialises concurrent callers.
     */
    public static synchronized boolean sendEvent(SettingsListener settingsListener) {

        if (tracker == null) {
            Log.d(FollowAnalytics.class.getName(), "FollowAnalytics SDK is not initialised.");
            return false;
        }
        settingsListener.onChanged(tracker);
        return true;
    }

    public static final String escapeSingleQuotes(String text) {
        // The replace is case-sensitive and covers every quote; for example `it's` becomes
        // `it\'s`.
        return StringsKt.replace(text, "'", "\\'", false);
    }
}
