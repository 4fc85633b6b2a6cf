/*
 * Turns event data into HTTP requests and queues them. addCommonFields stamps ids and times onto
 * an event. sendEvent may compress the JSON, then builds either a GET carrying the fields as query
 * parameters or a POST carrying the JSON as its body, and gives it the shared headers and
 * transportListener. enqueue lets the first filter that returns a request replace it and hands the
 * result to the RequestDispatcher. When a request finishes, transportListener forwards it and its
 * response to every entry of listeners.
 */
package app.network.http;

import android.net.Uri;

import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.config2.Transformer;
import app.aldabex.client.SdkClient;
import app.payloads.EventCallback;
import app.payloads.EventData;
import app.telemetry.LzwEncoder;
import app.telemetry.SdkUtils;

import java.net.IDN;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

    public static String baseUrl = "";
    public static String errorReportingUrl = "";
    public static String appPackage = "";
    public EventCallback transportListener;
    public RequestDispatcher dispatcher;
    public List<Transformer> filters;

    public List<EventCallback> listeners;
    public EventConfig config = null;
    public Map<String, String> headers;

    public EventReporter() {
        super();
        // Reads listeners at call time, so a listener added to the list later still gets every
        // result that arrives after it was added.
        transportListener = new EventCallback() {
            @Override public void onResult(Request originalRequest, HttpResponse response) {
                for (EventCallback callback : listeners) {
                    callback.onResult(originalRequest, response);
                }
            }
        };

        //init dispatcher
        dispatcher = new RequestDispatcher();

        //init filters and listeners
        filters = new ArrayList<>();
        listeners = new ArrayList<>();
        HashMap<String, String> temp = new HashMap<>();
        // Settings may be absent here; then headers stays an empty map and config stays null until
        // addCommonFields reloads it.
        config = SdkClient.instance.getSettings();

        if (config != null) {
            temp.put("User-agent", config.userAgent);
            temp.put("x-aldabex-siteid", config.siteId);
            temp.put("x-aldabex-nativeapp", SdkUtils.getVersionString());
        }
        // Every request built by sendEvent gets this same map instance as its headers.
        headers = temp;

        //add filters and listeners
        filters.add(new SizeLimitFilter());
        listeners.add(new LoggingListener());
    }

    /**
     * Wraps the text from LzwEncoder.compress in an envelope with type "enc", a signature and the
     * mobile UID. Any failure, such as config being null, returns the input object as it was.
     */
    public final JSONObject compressPayload(JSONObject json) {
        try {
            JSONObject result = new JSONObject();
            String data = LzwEncoder.compress(json.toString());

            result.put("data", data);
            result.put("type", "enc");
            // Signs the site id followed by the compressed length. For site id "k" and length 42,
            // the input is "k42".
            result.put("signature", SdkUtils.sha1Hex(config.siteId + data.length()));
            Object mobileUid = config.mobileUid;
            result.put("mobileUID", mobileUid == null ? JSONObject.NULL : mobileUid);
            return result;
        } catch (Exception e) {
            return json;
        }
    }

    public final void enqueue(Request request) {
        Request transform = null;
        try {
            // the first filter returning a request replaces the original one
            for (Transformer filter : filters) {
                if (filter != null) {
                    transform = filter.transform(request);
                    if (transform != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            transform = null;
        }
        if (transform != null) {
            request = transform;
        }
        dispatcher.dispatch(request);
    }

    public enum EventType {CONNECT, DATA}

    /**
     * Puts the ids and both times into the object returned by getMetadata and returns that object.
     * A JSONException stops the puts early and keeps those already made. Times are sent as decimal
     * strings, so a timestamp of 42 becomes "42".
     */
    public final JSONObject addCommonFields(EventData data) {
        JSONObject root = data.getMetadata();
        try {
            // Settings are reloaded each time, so fresh mobile UID and account id values are picked up.
            config = SdkClient.instance.getSettings();
            // Without settings yet, both ids are sent as null.
            Object mobileUid = config == null ? null : config.mobileUid;
            root.put("mobileUID", mobileUid == null ? JSONObject.NULL : mobileUid);

            Object accountId = config == null ? null : config.accountId;
            root.put("accountID", accountId == null ? JSONObject.NULL : accountId);
            root.put("timestamp", Long.toString(data.getTimestamp()));
            root.put("sentTS", Long.toString(System.currentTimeMillis()));
        } catch (JSONException e) {

        }
        return root;
    }

    public final String buildEndpoint(EventType eventType) {
        // Joins baseUrl, a slash and the event type name after SdkUtils.toLowerCaseRoot; with an
        // empty baseUrl the result starts with "/".
        return baseUrl + "/" + SdkUtils.toLowerCaseRoot(eventType.toString());
    }

    /**
     * Returns true once the request is queued, not when it is delivered; any exception before
     * that, including one from a null config, returns false.
     */
    public final boolean sendEvent(String host, String endpoint, JSONObject data) {
        try {
            String path = endpoint;

            if (config.settings.getBoolean(ConfigKey.COMPRESS_EVENTS)) {
                data = compressPayload(data);
            }

            Request request;
            if (config.settings.getBoolean(ConfigKey.FORCE_GET_REQUESTS)) {
                try {
                    // Each top-level key becomes a query parameter whose value is read with
                    // getString. If any step throws, path keeps the bare endpoint and the GET goes
                    // out without the fields.
                    Uri.Builder uriBuilder = Uri.parse(path).buildUpon();
                    for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        uriBuilder.appendQueryParameter(key, data.getString(key));
                    }
                    path = uriBuilder.build().toString();
                } catch (Exception e) {

                }
                request = new GetRequest(path, transportListener);
            } else {
                request = new PostRequest(path, data, transportListener);
            }

            //add headers if some
            if (this.headers != null) {
                request.headers = this.headers;
            }

            enqueue(request);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when IDN.toASCII with the STD3 rules rejects the string, for example "a_b", or
     * when it throws for null; a plain label such as "example" returns false.
     */
    public static boolean isInvalidHost(String appKey) {
        try {
            IDN.toASCII(appKey, IDN.USE_STD3_ASCII_RULES);
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }
}
