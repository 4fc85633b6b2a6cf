package app.telemetry;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class TelephonyInfo {

    private TelephonyInfo() {
    }

    /**
     * Null when the device has no telephony service or it can't be reached.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        try {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }
}
