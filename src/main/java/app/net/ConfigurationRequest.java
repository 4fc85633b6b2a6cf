/*
 * Builds the configuration upload request: the constructor passes request type 2 and a JSON body
 * that buildBody assembles from the given session and from SdkState. The body holds the FAID at
 * top level and a nested sessionData object with device, app, locale, timezone, carrier and SDK
 * details. Session values fill most keys, while SdkState supplies identifiers, device model,
 * idiom, root status and a fallback country code.
 */
package app.net;

import android.os.Build;
import android.util.Log;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.log.Session;
import app.analytics.util.Logger;
import app.analytics2.SdkState;

/**
 * A{@link ConfigurationRequest} stores the request in order to upload configuration
 */
public class ConfigurationRequest extends BaseRequest {

    public static final Logger logger = new Logger(ConfigurationRequest.class);

    public ConfigurationRequest(FollowAnalytics.Environment2 environment, Session session, URL url) {
        super(environment, 2, url, new RequestBody(buildBody(session)));
    }

    private static JSONObject buildBody(Session session) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("FAID", SdkState.getDorbeVexId());
            JSONObject sessionData = new JSONObject();
            sessionData.put("bundleId", SdkState.getPackageName());
            sessionData.put("deviceId", SdkState.getDeviceId());
            // Manufacturer and model are joined with a space and cut to the first 64 characters,
            // so a 70-character name keeps only characters 0 to 63.
            String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
            if (deviceType.length() > 64) {
                deviceType = deviceType.substring(0, 64);
            }
            sessionData.put("deviceType", deviceType);
            sessionData.put("bundleVersion", session.appVersion);
            sessionData.put("sessionTimeout", session.sessionTimeOut);
            sessionData.put("deviceModel", SdkState.device);
            sessionData.put("buildNumber", session.buildNumber);
            sessionData.put("OS", session.osVersion);
            sessionData.put("lang", session.languageCode);
            sessionData.put("interfaceIdiom", SdkState.getIdiom());
            // The session's country code is used whenever it is not null; SdkState's country code
            // is only the fallback.
            sessionData.put("countryCode", session.countryCode == null ? SdkState.getCountryCode() : session.countryCode);
            sessionData.put("timezone", session.timeZoneOffset);
            sessionData.put("timezoneName", session.timeZoneName);
            sessionData.put("sdkVersion", session.sdkVersion);
            sessionData.put("sdkPlatform", "Android");
            sessionData.put("MCC", session.mobileCountryCode);
            sessionData.put("MNC", session.mobileNetworkCode);
            sessionData.put("jailbroken", SdkState.isRooted());
            ret.put("sessionData", sessionData);
        } catch (JSONException e) {
            logger.log(" cannot format configuration to json", Log.INFO);
        }
        return ret;
    }
}
