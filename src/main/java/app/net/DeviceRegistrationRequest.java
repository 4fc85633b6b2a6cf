/*
 * Builds a type 2 request that registers a test device, sending the given token and the SdkState
 * device id nested under user_test_device.
 */
package app.net;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.analytics2.SdkState;

public class DeviceRegistrationRequest extends BaseRequest {

    public static final Logger logger = new Logger(DeviceRegistrationRequest.class);

    public DeviceRegistrationRequest(FollowAnalytics.Environment2 environment, String data, URL url) {
        super(2, url, new RequestHeaders(environment), new RequestBody(buildBody(data)));
    }

    private static JSONObject buildBody(String data) {
        JSONObject body = new JSONObject();
        try {
            JSONObject userTestDevice = new JSONObject();
            userTestDevice.put("token", data);
            userTestDevice.put("dvId", SdkState.getDeviceId());
            body.put("user_test_device", userTestDevice);
        } catch (Exception e) {
            logger.error("Problem in creating JSON content for registering device", e);
        }
        return body;
    }
}
