// Stand-in for the in-app analytics SDK's backend (not reachable here): a small HTTP server on
// 127.0.0.1, written from the requests that app.net sends and the answers its parsers read. It
// keeps what it is sent (sessions, logs, attributes, push tokens, GDPR requests, test devices,
// heap dump chunks) and answers from what it holds; the apps, campaigns, template files and
// test-device tokens it serves are given through its Java API by a test or the launcher. Every
// request it receives is recorded.
package stubs.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsBackend {

    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String apiContext;
        public final byte[] body;

        Received(String method, String path, Map<String, String> query, String apiContext, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.apiContext = apiContext;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : " " + query);
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    /** api key -> {service_domain, countryCode, send_file} */
    private final Map<String, JSONObject> apps = new HashMap<>();
    /** api key -> campaign identifier -> campaign */
    private final Map<String, Map<String, JSONObject>> campaigns = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> testDeviceTokens = new HashMap<>();
    private boolean refusing;
    /** server session id -> sessionData, as /api/sessionId received it */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** server session id -> logs received through /api/logs */
    public final Map<String, List<JSONObject>> logs = new LinkedHashMap<>();
    /** customer id -> attribute key -> value (a set is a JSONArray) */
    public final Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();
    /** device id -> the last push token body */
    public final Map<String, JSONObject> pushTokens = new LinkedHashMap<>();
    public final List<JSONObject> gdprRequests = new ArrayList<>();
    /** device id -> test device name */
    public final Map<String, String> testDevices = new LinkedHashMap<>();
    /** device id + date -> checksums of the heap dump chunks received */
    public final Map<String, Set<String>> heapDumpChunks = new HashMap<>();

    private AnalyticsBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static AnalyticsBackend start() throws IOException {
        return new AnalyticsBackend();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host the SDK is pointed at (the com.dorbevex.prefs.key_domain setting). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Received> requests() {
        return new ArrayList<>(received);
    }

    /** Registers an app: its api key, the service domain and country code the deployment answers. */
    public synchronized void addApp(String apiKey, String serviceDomain, String countryCode) {
        apps.put(apiKey, new JSONObject(Map.of("service_domain", serviceDomain, "countryCode", countryCode, "send_file", false)));
    }

    /** Whether the server asks the app's devices for their heap dump. */
    public synchronized void requestHeapDump(String apiKey, boolean sendFile) throws JSONException {
        apps.get(apiKey).put("send_file", sendFile);
    }

    /** Adds a campaign, in the form /api/campaigns serves it (identifier, type, name, contents...). */
    public synchronized void addCampaign(String apiKey, JSONObject campaign) throws JSONException {
        campaigns.computeIfAbsent(apiKey, k -> new LinkedHashMap<>()).put(campaign.getString("identifier"), campaign);
    }

    /** Serves the bytes at this path, e.g. an in-app template zip named by a campaign's url. */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** A token that a test device may register with, and the name it gets. */
    public synchronized void addTestDeviceToken(String token, String deviceName) {
        testDeviceTokens.put(token, deviceName);
    }

    /**
     * While set, every JSON request (deployment, session ids, logs, attributes...) is answered
     * with success false, and nothing it carries is kept.
     */
    public synchronized void refuseUploads(boolean refuse) {
        refusing = refuse;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Object answer;
        synchronized (this) {
            received.add(new Received(exchange.getRequestMethod(), path, query,
                    exchange.getRequestHeaders().getFirst("apicontext"), body));
            try {
                answer = answer(exchange.getRequestMethod(), path, query, body);
            } catch (JSONException e) {
                answer = new JSONObject(Map.of("success", false, "errorCode", 2, "error_message", String.valueOf(e.getMessage())));
            }
        }
        byte[] out = answer instanceof byte[] ? (byte[]) answer : answer == null ? new byte[0]
                : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof JSONObject ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Object answer(String method, String path, Map<String, String> query, byte[] body) throws JSONException {
        if ("GET".equals(method)) {
            if (path.equals("/api/campaigns")) {
                JSONObject result = new JSONObject();
                for (JSONObject campaign : campaigns.getOrDefault(query.get("FAID"), new HashMap<>()).values()) {
                    result.put(campaign.getString("identifier"), campaign);
                }
                return known(query.get("FAID")) ? ok().put("result", result) : refused(1);
            } else if (path.equals("/api/heapdump")) {
                return heapDump(query);
            }
            return files.get(path);
        }
        if (path.equals("/api/heapdump")) {
            String key = query.get("deviceId") + "/" + query.get("date");
            heapDumpChunks.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(query.get("checksum"));
            return ok();
        }
        if (refusing) {
            return new JSONObject().put("success", false);
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String apiKey = request.optString("FAID", request.optString("api_key", null));
        switch (path) {
            case "/api/deployment": {
                JSONObject app = apps.get(apiKey);
                return ok().put("result", new JSONObject()
                        .put("countryCode", app == null ? "" : app.getString("countryCode"))
                        .put("service_domain", app == null ? "invalid" : app.getString("service_domain")));
            }
            case "/api/sessionId": {
                if (!known(apiKey)) {
                    return refused(1);
                }
                String sessionId = "session-" + (sessions.size() + 1);
                sessions.put(sessionId, request.getJSONObject("sessionData"));
                return ok().put("result", new JSONObject().put("sessionId", sessionId));
            }
            case "/api/logs": {
                if (!known(apiKey)) {
                    return refused(1);
                }
                JSONArray sent = request.getJSONArray("sessions");
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject session = sent.getJSONObject(i);
                    JSONArray sessionLogs = session.getJSONArray("logs");
                    List<JSONObject> held = logs.computeIfAbsent(session.optString("sessionId"), k -> new ArrayList<>());
                    for (int j = 0; j < sessionLogs.length(); j++) {
                        held.add(sessionLogs.getJSONObject(j));
                    }
                }
                return ok();
            }
            case "/api/attributes":
                return known(apiKey) ? attributes(request.getJSONArray("customer_attribute_values")) : refused(1);
            case "/api/pushToken":
                if (!known(apiKey)) {
                    return refused(1);
                }
                pushTokens.put(request.getString("deviceId"), request);
                return ok();
            case "/api/gdpr/collect":
            case "/api/gdpr/erasure":
                if (!known(apiKey)) {
                    return refused(1);
                }
                gdprRequests.add(request.put("token", query.get("token")).put("path", path));
                if (path.endsWith("erasure")) {
                    attributes.remove(request.optString("userId"));
                }
                return ok();
            case "/api/user_test_devices/register_device_id": {
                JSONObject device = request.getJSONObject("user_test_device");
                String name = testDeviceTokens.get(device.optString("token"));
                if (name == null) {
                    return new JSONObject().put("success", false).put("errorId", 3).put("error_message", "Unknown token");
                }
                testDevices.put(device.getString("dvId"), name);
                return ok().put("result", new JSONObject().put("device", new JSONObject().put("name", name)));
            }
            default:
                return null;
        }
    }

    /** Applies set, add to set, remove from set and empty set, in the order they were made. */
    private JSONObject attributes(JSONArray values) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            Map<String, Object> customer = attributes.computeIfAbsent(value.getString("customer_id"), k -> new LinkedHashMap<>());
            String key = value.getString("attribute_key");
            String action = value.optString("action_type", "none");
            Object current = customer.get(key);
            JSONArray set = current instanceof JSONArray ? (JSONArray) current : new JSONArray();
            if (action.equals("add")) {
                set.put(value.get("attribute_value"));
                customer.put(key, set);
            } else if (action.equals("remove")) {
                JSONArray kept = new JSONArray();
                for (int j = 0; j < set.length(); j++) {
                    if (!set.get(j).equals(value.get("attribute_value"))) {
                        kept.put(set.get(j));
                    }
                }
                customer.put(key, kept);
            } else if (action.equals("empty")) {
                customer.put(key, new JSONArray());
            } else if (value.isNull("attribute_value")) {
                customer.remove(key);
            } else {
                customer.put(key, value.get("attribute_value"));
            }
        }
        return ok();
    }

    private JSONObject heapDump(Map<String, String> query) throws JSONException {
        JSONObject app = apps.get(query.get("FAID"));
        if (app == null) {
            return refused(1);
        }
        Set<String> chunks = heapDumpChunks.getOrDefault(query.get("deviceId") + "/" + query.get("date"), new LinkedHashSet<>());
        return ok().put("send_file", app.getBoolean("send_file")).put("uploaded_chunks", new JSONArray(chunks));
    }

    private boolean known(String apiKey) {
        return apiKey != null && apps.containsKey(apiKey);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    /** errorCode 1 is the invalid api key. */
    private static JSONObject refused(int errorCode) throws JSONException {
        return new JSONObject().put("success", false).put("errorCode", errorCode);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
