/*
 * Opens HTTP connections through a NetworkConnector and wraps them as Connection objects that the
 * caller must close. openGet applies headers and timeout, then fetches the response stream at
 * once, so the request has been sent when it returns. openPost sets up a writable body,
 * gzip-compressed when the GZIP_ENABLED setting is on, and leaves sending to the write and close
 * that follow. HttpException carries a rejected status code and reply body to the retry logic.
 */
package app.network.http;

import android.text.TextUtils;

import app.config2.ConfigKey;
import app.config2.EventConfig;
import app.aldabex.client.SdkClient;
import app.network.http.NetworkConnector;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class HttpTransport {

    /**
     * Base class for an inbound or outbound HTTP(S) connection. Must be {@linkplain #close
     * closed} after use.
     */
    public static abstract class Connection implements Closeable {

        public final HttpURLConnection connection;
        public final InputStream input;
        public final OutputStream output;

        public Connection(HttpURLConnection connection, InputStream input, OutputStream output) {
            // The check guarantees every Connection has an HttpURLConnection; input and output may
            // still be null.
            if (connection == null) {
                throw new IllegalArgumentException("connection == null");
            }
            this.connection = connection;
            this.input = input;
            this.output = output;
        }
    }


    public static class HttpException extends IOException {
        public final int statusCode;
        public final String responseBody;

        public HttpException(int statusCode, String message, String responseBody) {
            // For 404, "Not Found" and "x" the message is "HTTP 404: Not Found. Response: x".
            super("HTTP " + statusCode + ": " + message + ". Response: " + responseBody);
            this.statusCode = statusCode;
            this.responseBody = responseBody;
        }
    }

    public final NetworkConnector connector;

    public HttpTransport(NetworkConnector connector) {
        this.connector = connector;
    }

    public Connection openGet(String url, Map<String, String> headers, int connectTimeout) throws IOException {
        HttpURLConnection connection = connector.openConnection(url);
        connector.applyHeaders(connection, headers);
        // Must come before getResponseStream below, which connects.
        connection.setConnectTimeout(connectTimeout);

        InputStream in = getResponseStream(connection);
        return new InputConnection(connection, in, null);
    }

    public Connection openPost(String url, Map<String, String> headers, int connectTimeout) throws IOException {
        HttpURLConnection connection = connector.openConnection(url);
        connector.applyHeaders(connection, headers);
        connection.setConnectTimeout(connectTimeout);

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        EventConfig config = SdkClient.instance.getSettings();
        if (config != null && config.settings.getBoolean(ConfigKey.GZIP_ENABLED)) {
        	connection.setRequestProperty("Content-Encoding", "gzip");
        	// A chunk length of 0 asks for the default, so the gzip body can stream without a
        	// known length.
        	connection.setChunkedStreamingMode(0);
        }

        // Follows the Content-Encoding property actually on the connection, so the body is
        // compressed exactly when that header says gzip.
        OutputStream out = TextUtils.equals("gzip", connection.getRequestProperty("Content-Encoding"))
        		? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream();
        return new OutputConnection(connection, null, out);
    }

    /**
     * getInputStream throws for error statuses, so those replies are read from the error stream,
     * which can be null when there is none.
     */
    public static InputStream getResponseStream(HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            return connection.getErrorStream();
        }
    }
}
