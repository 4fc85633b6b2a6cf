package app.net;

import java.net.HttpURLConnection;
import java.net.URL;

import app.analytics.FollowAnalytics;
import app.analytics.util.Logger;
import app.util.FlagUtil;

/**
 * A request with its url, headers and body
 */
public class BaseRequest {

    /**
     * Per instance, so the logger names the runtime subclass.
     */
    public final Logger logger = new Logger(this.getClass());

    public URL url;
    public RequestHeaders headers;
    public RequestBody body;
    public int requestType;
    public HttpURLConnection connection;

    /**
     * Used by equals and hashCode. The text is the url followed by the JSON or file body, so body must not be
     * null when the type matches 2 or 3.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url);
        // type 2 carries a JSON body, type 3 a file body
        if (FlagUtil.matches(requestType, 2)) {
            stringBuilder.append(body.json);
        }
        if (FlagUtil.matches(requestType, 3)) {
            stringBuilder.append(body.file);
        }
        return stringBuilder.toString();
    }

    /**
     * Builds the default JSON headers from the environment.
     */
    public BaseRequest(FollowAnalytics.Environment2 environment, int method, URL url, RequestBody body) {
        this.requestType = method;
        this.url = url;
        this.headers = new RequestHeaders(environment);
        this.body = body;
    }

    public BaseRequest(int method, URL url, RequestHeaders headers, RequestBody body) {
        this.requestType = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Two requests are equal when their url and body text match. Headers, connection and type are
     * not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof BaseRequest)) {
            return false;
        }

        BaseRequest rhs = (BaseRequest) obj;
        return this.toString().equals(rhs.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
}
