/*
 * Pairs a response status code with its payload, defaulting to -1 and null. The two subclasses
 * only narrow the payload's type to a JSON object or a file.
 */
package app.net;

import java.io.File;

import org.json.JSONObject;

public class RequestPayload {

    public int statusCode = -1;
    public Object payload = null;

    public RequestPayload() {
    }

    public RequestPayload(int statusCode, Object payload) {
        this.statusCode = statusCode;
        this.payload = payload;
    }

    public static class JsonPayload extends RequestPayload {
        public JsonPayload(int statusCode, JSONObject payload) {
            super(statusCode, payload);
        }
    }

    public static class FilePayload extends RequestPayload {
        public FilePayload(int statusCode, File payload) {
            super(statusCode, payload);
        }
    }

}
