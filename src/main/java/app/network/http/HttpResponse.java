/*
 * Holds a status code and body text, either read from a finished HttpURLConnection or given
 * directly, as for failures reported without a reply.
 */
package app.network.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class HttpResponse {
    public int statusCode;
    public String body;

    public HttpResponse(HttpURLConnection connection) {
        try {
            statusCode = connection.getResponseCode();
            InputStream inputStream = HttpTransport.getResponseStream(connection);
            // An error status with no body has no error stream: the body is empty.
            if (inputStream == null) {
                body = "";
                return;
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            String line;
            while (null != (line = br.readLine())) sb.append(line);
            body = sb.toString();
        } catch (IOException e) {
            // -1 marks an unreadable reply; RetryingFetcher treats it as a failed attempt.
            statusCode = -1;
            body = "Could not read response body for rejected message: " + e.toString();
        }
    }

    public HttpResponse(int code, String content) {
        statusCode = code;
        body = content;
    }
}
