/*
 * A Connection for reading a reply: it keeps only the input stream, since the constructor passes
 * null for output, and close disconnects and then closes that stream, ignoring any IOException.
 */
package app.network.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class InputConnection extends HttpTransport.Connection {

    /**
     * Closes the given {@code connection} and the associated {@code input}.
     */
    @Override public void close() {
        connection.disconnect();
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (IOException e) {

        }
    }

    public InputConnection(HttpURLConnection connection, InputStream input, OutputStream output) {
        super(connection, input, null);
    }
}
