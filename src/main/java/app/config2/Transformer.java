/*
 * Takes a Request and returns the Request to use in its place, which may be the same object or a
 * different one.
 */
package app.config2;

import app.network.http.Request;

public interface Transformer {
    Request transform(Request req);
}
