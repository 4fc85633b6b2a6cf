package app.payloads;

import app.network.http.HttpClient.Request;
import app.network.http.HttpResponse;

public interface EventCallback {
    void onResult(Request request, HttpResponse response);
}
