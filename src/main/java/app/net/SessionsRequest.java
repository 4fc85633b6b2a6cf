package app.net;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.FollowAnalytics;
import app.analytics.log.LogEntry;
import app.analytics.log.LogDetails;
import app.analytics.log.Session;
import app.analytics.util.Logger;
import app.analytics2.SdkState;
import app.network.DeviceUtils;

/**
 * A {@link SessionsRequest} stores the request in order to upload sessions
 */
public class SessionsRequest extends BaseRequest {

    public static final Logger logger = new Logger(SessionsRequest.class);

    public SessionsRequest(FollowAnalytics.Environment2 environment, List<Session> sessions, URL url) {
        super(environment, 2, url, new RequestBody(buildBody(sessions)));
    }

    private static JSONObject buildBody(List<Session> sessions) {
        JSONObject representation = new JSONObject();
        // Sessions are converted before the try. Conversion errors are handled inside each session
        // and log.
        JSONArray sessionsContent = sessionsToJson(sessions);
        try {
            representation.put("FAID", SdkState.getDorbeVexId());
            representation.put("deviceId", SdkState.getDeviceId());
            representation.put("sdkPlatform", "Android");
            representation.put("sdkVersion", "7.3.0");
            // requestDate is the time this body is built, not the time of the sessions.
            representation.put("requestDate", DeviceUtils.formatDate(new Date()));
            representation.put("packageName", SdkState.getPackageName());
            representation.put("sessions", sessionsContent);
        } catch (JSONException e) {
            logger.error("Cannot write JSON for Subdomain request", e);
        }
        return representation;
    }

    /**
     * Return a {@link JSONArray} from a FALog List
     * @param logs {@link List} of {@link LogEntry}
     * @return {@link JSONArray} the built array
     */
    public static JSONArray logsToJson(List<LogEntry> logs) {
        JSONArray array = new JSONArray();
        for (LogEntry log : logs) {
            JSONObject jsonLog = new JSONObject();
            try {
                jsonLog.put("logDate", DeviceUtils.formatDate(log.date));
                // The type is sent as its enum ordinal, so reordering the constants changes the
                // values sent.
                jsonLog.put("logType", log.logType.ordinal());
                jsonLog.put("logUserId", log.userId);
                LogDetails details = log.details;
                // empty details are left out
                jsonLog.put("logDetails", !"{}".equals(details.payload.toString()) ? details.hasOnlyDefaultKey() ? details.payload.get("") : details.payload : null);
                jsonLog.put("logName", log.name);
            } catch (JSONException e) {
                // Uses the log's own logger.
                log.logger.error("Cannot of JSON of FALog", e);
            }
            // The log is appended even when a put failed, so it may lack later fields.
            array.put(jsonLog);
        }
        return array;
    }

    /**
     * Transform a session to a {@link JSONObject} object
    * @param session {@link Session} the session to transform
     * @return {@link JSONObject} the built JSON object
     */
    public static JSONObject sessionToJson(Session session) {
        JSONObject result = new JSONObject();
        try {
            result.put("sessionId", session.sessionId);
            // Only the session's active logs are sent.
            List<LogEntry> sentLogs = session.getActiveLogs();
            JSONArray logs = logsToJson(sentLogs);
            result.put("logs", logs);
        } catch (JSONException e) {
            logger.error("Cannot of JSON of FASession", e);
        }
        return result;
    }

    /**
     * Transform a list of sessions to an array of {@link JSONObject} objects
     * @param sessions {@link List} of {@link Session}
     * @return {@link JSONArray} the built JSON array
     */
    public static JSONArray sessionsToJson(List<Session> sessions) {
        JSONArray array = new JSONArray();
        for (Session session : sessions) {
            array.put(sessionToJson(session));
        }
        return array;
    }


}
