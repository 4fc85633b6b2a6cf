package app.webview.handler;

import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import app.webview.chrome.CustomWebChromeClient;
import app.webview.failure.FailureReason;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import i.r.b.p;
import i.r.c.h_2;

/**
 * Reports only the first real page start, together with the hidden web view. The other callbacks
 * just check their arguments.
 */
public final class PageLoadTracker implements WebViewEventListener {

    public final CustomWebChromeClient webViewHolder;

    @Override
    public void onReceivedHttpError(WebResourceResponse errorResponse) {
        h_2.e(errorResponse, "errorResponse");
    }
    
    @Override
    public void onReceivedError(FailureReason error) {
        h_2.e(error, "error");
    }
    
    @Override
    public void onReceivedSslError(SslError error, SslErrorHandler handler) {
        h_2.e(error, "error");
        h_2.e(handler, "handler");
    }
    
    @Override
    public void onReceivedHttpAuthRequest(HttpAuthHandler handler, String host, String realm) {
        h_2.e(handler, "handler");
    }
    
    @Override
    public void onProgressChanged(String url, int progress) {
        h_2.e(url, "url");
    }
    
    @Override
    public void onPageStarted(String url) {
        h_2.e(url, "url");
        o.a.a.a("URL is " + url);
        // Only the first real page is reported, then the hidden web view is released
        if (!this.initialPageLoaded && !h_2.a(url, "about:blank")) {
            CustomizableWebView webView = this.webViewHolder.webView;
            WebViewController controller = webView.customClient;
            // Read into a local before selfRef is cleared below.
            CustomizableWebView hiddenWebView = webView.selfRef;
            h_2.c(hiddenWebView);
            p pageFinishedCallback = controller.pageFinishedCallback;
            if (pageFinishedCallback != null) {
                pageFinishedCallback.h(url, hiddenWebView);
            }
            this.webViewHolder.webView.selfRef = null;
            // Set even when no callback is registered, so a callback added later never sees this
            // page.
            this.initialPageLoaded = true;
        }
    }
    
    @Override
    public void onPageFinished(String url) {
        h_2.e(url, "url");
    }

    public boolean initialPageLoaded;
    
    public PageLoadTracker(CustomWebChromeClient webViewHolder) {
        this.webViewHolder = webViewHolder;
    }
}
