package app.net;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.analytics2.ActionParcel;
import app.analytics2.SdkState;
import app.util.FlagUtil;

public class UserDataRequest extends BaseRequest {

    public static final Logger logger = new Logger(UserDataRequest.class);

    public UserDataRequest(FollowAnalytics.Environment2 environment, ActionParcel action, URL baseUrl, URL InAppUrl) {
        // The url is built from the action's access mode. It is null when neither mode matches,
        // and the request is still created.
        super(2, buildUrl(baseUrl, InAppUrl, action), new RequestHeaders(environment), new RequestBody(buildBody(action)));
    }

    /**
     * Build a URL with the token
     * @param baseUrl {@link URL} used when the access mode is 1
     * @param InAppUrl {@link URL} used when the access mode is 2
     * @param action {@link ActionParcel}
     * @return {@link URL} the url, or null for any other access mode
     */
    private static URL buildUrl(URL baseUrl, URL InAppUrl, ActionParcel action) {
        URL url = null;
        try {
            // The modes are checked in order, so an action matching both uses baseUrl. The token
            // in the query is the action's token, placed without encoding.
            if (FlagUtil.matches(action.accessMode, 1)) {
                // e.g {baseUrl}?token={token}
                String partialUrl = String.format("%s?token=%s", baseUrl, action.token);
                url = new URL(partialUrl);
            } else if (FlagUtil.matches(action.accessMode, 2)){
                // e.g {InAppUrl}?token={token}
                String partialUrl = String.format("%s?token=%s", InAppUrl, action.token);
                url = new URL(partialUrl);
            }
        } catch (MalformedURLException e) {
            // A malformed url is only printed here, so the method returns null.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Build an UserDataRequest body
     * @param action {@link ActionParcel} the current action to parse
     * @return {@link JSONObject} the built body
     */
    private static JSONObject buildBody(ActionParcel action) {
        JSONObject userObject = new JSONObject();
        try {
            userObject.put("FAID", SdkState.getDorbeVexId());
            userObject.put("deviceId", SdkState.getDeviceId());
            userObject.put("sdkPlatform", "Android");
            userObject.put("userId", action.identifier);
            userObject.put("sdkVersion", "7.3.0");
            // The request date comes from the gdpr table's date column.
            userObject.put("requestDate", action.requestDate);
            userObject.put("packageName", SdkState.getPackageName());
        } catch (JSONException e) {
            logger.error("Problem with creating the body request.", e);
        }

        return userObject;
    }
}
