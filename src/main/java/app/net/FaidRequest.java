package app.net;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics2.SdkState;

/**
 * A Request which scope it to send the FAID
 */
public class FaidRequest  extends BaseRequest {

    /**
     * The body holds only the FAID.
     */
    public FaidRequest(FollowAnalytics.Environment2 environment, URL url) {
        super(environment, 2, url, new RequestBody(buildBody()));
    }

    /**
     * Build a FAID-specific body
     *
     * @return {@link JSONObject} the built body.
     */
    private static JSONObject buildBody() {
        JSONObject body = new JSONObject();
        // If this put fails, the error is ignored and an empty object is sent.
        try {
            body.put("FAID", SdkState.getDorbeVexId());
        } catch (JSONException ignored) {
        }
        return body;
    }
}
