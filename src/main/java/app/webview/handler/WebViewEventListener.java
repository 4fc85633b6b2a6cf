/*
 * Page lifecycle, progress and error events that a web view reports; InternalWebViewClient and
 * PageLoadTracker implement it and act only on page start, progress or finish.
 */
package app.webview.handler;

import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import app.webview.failure.FailureReason;

public interface WebViewEventListener {

    void onReceivedError(FailureReason error);

    void onReceivedSslError(SslError error, SslErrorHandler handler);

    void onReceivedHttpError(WebResourceResponse errorResponse);

    void onReceivedHttpAuthRequest(HttpAuthHandler handler, String host, String realm);

    void onPageStarted(String url);

    /**
     * InternalWebViewClient hides its progress bar once this passes 60.
     */
    void onProgressChanged(String url, int progress);

    void onPageFinished(String url);

}
