/*
 * Thin wrapper over java.net: it opens a connection for a url string and copies a header map onto
 * it before use.
 */
package app.network.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens the SDK's HTTP(S) connections. Nothing is sent until the caller reads or writes.
 */
public class NetworkConnector {

    public HttpURLConnection openConnection(String url) throws IOException {
        // The cast needs an http or https url. A malformed url throws MalformedURLException
        // instead.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Sets each header on the connection; a null map sets none.
     */
    public void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }
}
