/*
 * Builds a type 2 request that registers a push token. buildBody sends the FAID, device id, bundle
 * id and token. The single shouldPush flag is copied into all three of the badge, sound and alert
 * acceptance keys.
 */
package app.net;

import android.util.Log;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.util.FlagUtil;

/**
 * A {@link PushTokenRequest} for the common Push Tokens
 */
public class PushTokenRequest extends BaseRequest {

    public static final Logger logger = new Logger(PushTokenRequest.class);

    public PushTokenRequest(FollowAnalytics.Environment2 environment, String deviceToken, boolean shouldPush, URL url, int notificationType) {
        super(environment, 2, url, new RequestBody(buildBody(deviceToken, shouldPush, notificationType)));
    }

    private static JSONObject buildBody(String deviceToken, boolean shouldPush, int notificationType) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("FAID", SdkState.getDorbeVexId());
            ret.put("deviceId", SdkState.getDeviceId());
            ret.put("bundleId", SdkState.getPackageName());
            ret.put("deviceToken", deviceToken);
            ret.put("acceptBadge", shouldPush);
            ret.put("acceptSound", shouldPush);
            ret.put("acceptAlert", shouldPush);
            ret.put("sdkPlatform", "Android");
            // A notification type of 0 leaves pushType out; any other value is sent under the name
            // that FlagUtil.nameOf returns for it.
            if (notificationType != 0) {
                ret.put("pushType", FlagUtil.nameOf(notificationType));
            }
        } catch (JSONException e) {
            logger.log(" cannot format configuration JSon", Log.INFO);
        }
        return ret;
    }
}
