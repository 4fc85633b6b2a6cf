// Stand-in for the device-tracking SDK's server (the SDK of app.aldabex.client), for tests and
// the start: an HTTPS server on 127.0.0.1 that serves each site's remote configuration (GET
// /mob/SITE/prop.json answers what setConfiguration gave for SITE, else 404) and takes the events
// that the SDK sends to the BASE_API_URL of that configuration (any other path). It keeps every
// request it received; an "enc" event body is LZW-decoded for inspection (the SDK's LzwEncoder).
//
// The SDK reaches it through JVM settings only (see README, "Device-tracking server"):
// -Djdk.net.hosts.file maps SITE.cdn4.vendor.example and the event hosts to 127.0.0.1, and the
// JVM's default javax.net.ssl key store and trust store are the ones the build makes under
// target/tracking/: this server's self-signed certificate, trusted by the SDK's client.
package stubs.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public final class TrackingServer {

    /**
     * One request as received: the event is the decoded event JSON (null for a configuration
     * fetch).
     */
    public static final class Received {
        public final String method;
        public final String host;
        public final String uri;
        public final String body;
        public final String event;

        Received(HttpExchange exchange, String body, String event) {
            this.method = exchange.getRequestMethod();
            this.host = exchange.getRequestHeaders().getFirst("Host");
            this.uri = exchange.getRequestURI().toString();
            this.body = body;
            this.event = event;
        }
    }

    private static final Pattern PROPERTIES_PATH = Pattern.compile("/mob/([^/]+)/prop\\.json");

    private final Map<String, String> configurations = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private volatile int eventStatus = 200;

    /**
     * On port 443, where the SDK's https URLs lead.
     */
    public synchronized TrackingServer start() throws IOException {
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The site's remote configuration: the JSON array of features that its prop.json answers.
     */
    public void setConfiguration(String siteId, String features) {
        configurations.put(siteId, features);
    }

    /**
     * The status that events are answered with: 200, unless a test has the server refuse them.
     */
    public void answerEvents(int status) {
        eventStatus = status;
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /**
     * The decoded events received so far, in order.
     */
    public List<String> events() {
        List<String> events = new ArrayList<>();
        for (Received request : received) {
            if (request.event != null) {
                events.add(request.event);
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        String body = new String(raw, StandardCharsets.UTF_8);
        Matcher properties = PROPERTIES_PATH.matcher(exchange.getRequestURI().getPath());
        String answer = "";
        int status = 200;
        if (properties.matches()) {
            answer = configurations.get(properties.group(1));
            status = answer == null ? 404 : 200;
            received.add(new Received(exchange, body, null));
        } else {
            received.add(new Received(exchange, body, decodeEvent(exchange.getRequestURI(), body)));
            status = eventStatus;
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream response = exchange.getResponseBody()) {
            response.write(out);
        }
    }

    /**
     * A POST carries the event JSON as its body, a GET as query parameters; an "enc" event holds
     * the LZW-compressed JSON in "data".
     */
    static String decodeEvent(URI uri, String body) {
        try {
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (body.isEmpty() && uri.getRawQuery() != null) {
                for (String parameter : uri.getRawQuery().split("&")) {
                    String[] pair = parameter.split("=", 2);
                    json.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                }
            }
            return "enc".equals(json.optString("type")) ? lzwDecode(json.getString("data")) : json.toString();
        } catch (JSONException | IOException e) {
            return body;
        }
    }

    /**
     * The reverse of the SDK's LzwEncoder: codes 0-255 are bytes, each code after the first adds
     * the phrase before it plus the first byte of its own (while below 0xD800); the bytes are UTF-8.
     */
    static String lzwDecode(String data) {
        List<String> dictionary = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        String previous = null;
        for (int i = 0; i < data.length(); i++) {
            int code = data.charAt(i);
            String entry;
            if (code < 256) {
                entry = String.valueOf((char) code);
            } else if (code - 256 < dictionary.size()) {
                entry = dictionary.get(code - 256);
            } else {
                entry = previous + previous.charAt(0);
            }
            out.append(entry);
            if (previous != null && dictionary.size() + 256 < 0xD800) {
                dictionary.add(previous + entry.charAt(0));
            }
            previous = entry;
        }
        return new String(out.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
