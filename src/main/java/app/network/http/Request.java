/*
 * Holds one HTTP request's method, URL, headers, callback and retry state.
 */
package app.network.http;

import app.payloads.EventCallback;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Request {

    /**
     * In milliseconds as a float; it grows by the backoff multiplier on each retry and is rounded
     * when applied.
     */
    public float connectTimeout = 0;

    /**
     * Counts failed tries; it is atomic because retries run on executor threads.
     */
    public final AtomicInteger attempts = new AtomicInteger(0);

    public Map<String, String> headers = null;
    public Method method = Method.GET;
    public String url = null;
    public EventCallback listener = null;

    public enum Method {GET, POST}

    public Request(Method method, String url, EventCallback listener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
    }
}
