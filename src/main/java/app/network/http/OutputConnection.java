package app.network.http;

import app.network.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Outbound connection used for POST. Closing it checks the server's reply and reports any
 * rejection as an exception.
 */
public final class OutputConnection extends HttpTransport.Connection {

    /**
     * Ensures the request was accepted and closes resources.
     */
    @Override
    public void close() throws IOException {
        try {
            // getResponseCode blocks until the reply arrives. Any status of 300 or above counts as
            // a rejection, including redirects.
            int statusCode = connection.getResponseCode();
            if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                String errorBody;
                try {
                    errorBody = DeviceUtils.readStream(HttpTransport.getResponseStream(connection));
                } catch (IOException | NullPointerException e) {
                    // A failure to read the error body, or a reply without one, is folded into the
                    // message, so the status code is still reported.
                    errorBody = "Could not read response body for rejected message: " + e.toString();
                }
                throw new HttpTransport.HttpException(statusCode, connection.getResponseMessage(), errorBody);
            }
        } finally {
            // Runs even when HttpException is thrown, so the connection and the output are always
            // released.
            connection.disconnect();
            output.close();
        }
    }

    public OutputConnection(HttpURLConnection connection, InputStream input, OutputStream output) {
        // The input argument is dropped. This connection only ever carries an output stream.
        super(connection, null, output);
    }
}
