/*
 * Returns null for every request, which makes EventReporter.enqueue move to the next filter and
 * dispatch the request unchanged if none replaces it.
 */
package app.network.http;

import app.config2.Transformer;

public class SizeLimitFilter implements Transformer {

    public SizeLimitFilter() {

    }

    @Override public Request transform(Request request) {
        String url = request.url;
        String headers = String.valueOf(request.headers);

        if (url.length() > 250) {
            url = url.substring(0, 250);
        }

        if (request instanceof PostRequest) {
            String body = ((PostRequest) request).body;
            if (body.length() > 250) {
                body = body.substring(0, 250);
            }
        }
        return null;
    }
}
