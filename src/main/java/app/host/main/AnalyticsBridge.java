package app.host.main;

import android.util.Log;

import app.config.model.ForceLoginConfig;
import app.config.model.LoginConfig;
import app.config.model.PersistentLoginConfig;

import i.w.g_2;

/* Custom Analytics Record Helper */
public final class AnalyticsBridge {

    /**
     * sendEvent refuses every event while this is null.
     */
    public static b.e.a.f.d_2 tracker;

    /**
     * A null config fails both instanceof checks and gives false. A force-login config counts only
     * when enabled.
     */
    public static final boolean isEligibleEvent(LoginConfig loginCfg)
    {
        return loginCfg instanceof PersistentLoginConfig ||
                (loginCfg instanceof ForceLoginConfig && ((ForceLoginConfig) loginCfg).enabled);
    }

    public static b.d.a.e_2 getAttribute(String str) {
        // Returns null when the check fails.
        if (b.d.a.c(b.d.a.b_4)) {
            return b.d.a.b_4.o.b(str);
        }
        return null;
    }

    @Deprecated
    public static boolean setGender(Integer num) {
        if (!b.d.a.c(b.d.a.b_4)) {
            return false;
        }
        b.e.a.f.g.b_2 attributes = b.d.a.b_4.m;
        // Null passes through to the store unchanged. Any other value outside 1 to 3 is rejected.
        if (num != null && num != 1 && num != 2 && num != 3) {
            b.e.a.f.g.b_2.a_4.a("Gender value must be 1, 2, or 3");
            return false;
        }
        return attributes.e("gender", num);
    }

    public static boolean setDoubleAttribute(String str, Double d) {
        return b.d.a.c(b.d.a.b_4) && b.d.a.b_4.m.a(d) && b.d.a.b_4.m.c(str, d, b.e.a.f.g.a.NONE, b.e.a.f.g.c_2.DOUBLE);
    }

    public static boolean setIntegerAttribute(String str, Integer num) {
        return b.d.a.c(b.d.a.b_4) && b.d.a.b_4.m.e(str, num);
    }

    public static boolean setLongAttribute(String str, Long l) {
        return b.d.a.c(b.d.a.b_4) && b.d.a.b_4.m.a(l) && b.d.a.b_4.m.c(str, l, b.e.a.f.g.a.NONE, b.e.a.f.g.c_2.LONG);
    }

    /**
     * Synchronized on the class. When tracker is null, the listener is never called.
     */
    public static synchronized boolean sendEvent(b.d.b.a settingsListener) {

        if (tracker == null) {
            Log.d(b.d.a.class.getName(), "FollowAnalytics SDK is not initialised.");
            return false;
        }
        settingsListener.d(tracker);
        return true;
    }

    public static final String escapeSingleQuotes(String text) {
        // The Java literal "\\'" is a backslash followed by a quote at runtime.
        return g_2.t(text, "'", "\\'", false, 4);
    }
}
