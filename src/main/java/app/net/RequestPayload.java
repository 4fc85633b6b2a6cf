package app.net;

import java.io.File;

import org.json.JSONObject;

public class RequestPayload {

    /**
     * -1 and null mark a payload built with the no-argument constructor.
     */
    public int type = -1;
    public Object payload = null;

    public RequestPayload() {
    }

    public RequestPayload(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * The subclasses only narrow the constructor argument; payload stays typed as Object.
     */
    public static class JsonPayload extends RequestPayload {
        public JsonPayload(int type, JSONObject payload) {
            super(type, payload);
        }
    }

    public static class FilePayload extends RequestPayload {
        public FilePayload(int type, File payload) {
            super(type, payload);
        }
    }

}
