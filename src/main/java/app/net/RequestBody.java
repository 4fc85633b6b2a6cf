/*
 * Holds a request body: each constructor sets exactly one field, json or file, and leaves the
 * other null.
 */
package app.net;

import java.io.File;

import org.json.JSONObject;

public class RequestBody {

    public JSONObject json;
    public File file;

    public RequestBody(JSONObject json) {
        this.json = json;
    }

    public RequestBody(File file) {
        this.file = file;
    }
}
