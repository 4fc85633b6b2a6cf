/*
 * Static helper that fetches the TelephonyManager from a Context by casting the system service
 * lookup.
 */
package app.telemetry;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class TelephonyInfo {

    private TelephonyInfo() {
    }

    /**
     * Null when the device has no telephony service.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
