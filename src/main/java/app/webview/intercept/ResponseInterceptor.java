/*
 * A single hook that gets each WebView resource request; a non-null response ends the chain.
 */
package app.webview.intercept;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * One link of a web view's interceptor chain. Returning null lets the next interceptor, or the
 * WebView itself, load the request.
 */
public interface ResponseInterceptor {
    WebResourceResponse shouldInterceptRequest(WebResourceRequest request);
}
