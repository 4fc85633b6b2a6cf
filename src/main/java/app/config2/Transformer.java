package app.config2;

import app.network.http.HttpClient.Request;

public interface Transformer {
    Request transform(Request req);
}
