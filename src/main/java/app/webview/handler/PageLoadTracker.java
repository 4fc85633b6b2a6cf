/*
 * Watches page starts for a hidden web view. On the first start whose URL is not about:blank, it
 * passes that URL and the hidden view to the controller's pageFinishedCallback, then drops the
 * view's selfRef. Later starts are only logged, and the other event methods just check their
 * arguments.
 */
package app.webview.handler;

import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import app.webview.chrome.CustomWebChromeClient;
import app.webview.failure.FailureReason;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class PageLoadTracker implements WebViewEventListener {

    public final CustomWebChromeClient webViewHolder;

    @Override
    public void onReceivedHttpError(WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");
    }
    
    @Override
    public void onReceivedError(FailureReason error) {
        Intrinsics.checkNotNullParameter(error, "error");
    }
    
    @Override
    public void onReceivedSslError(SslError error, SslErrorHandler handler) {
        Intrinsics.checkNotNullParameter(error, "error");
        Intrinsics.checkNotNullParameter(handler, "handler");
    }
    
    @Override
    public void onReceivedHttpAuthRequest(HttpAuthHandler handler, String host, String realm) {
        Intrinsics.checkNotNullParameter(handler, "handler");
    }
    
    @Override
    public void onProgressChanged(String url, int progress) {
        Intrinsics.checkNotNullParameter(url, "url");
    }
    
    @Override
    public void onPageStarted(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Timber.d("URL is " + url);
        // Only the first real page is reported, then the hidden web view is released
        if (!this.initialPageLoaded && !Intrinsics.areEqual(url, "about:blank")) {
            CustomizableWebView webView = this.webViewHolder.webView;
            WebViewController controller = webView.customClient;
            CustomizableWebView hiddenWebView = webView.selfRef;
            // selfRef must still be set here; a null one throws before the callback runs, and
            // initialPageLoaded stays false.
            Intrinsics.checkNotNull(hiddenWebView);
            Function2<? super String, ? super CustomizableWebView, Unit> pageFinishedCallback = controller.pageFinishedCallback;
            // Example: about:blank then a real URL; the blank start is skipped, and the second
            // start reaches this callback.
            if (pageFinishedCallback != null) {
                pageFinishedCallback.invoke(url, hiddenWebView);
            }
            // Cleared even when no callback is set, so the web view no longer refers to itself
            // through selfRef.
            this.webViewHolder.webView.selfRef = null;
            // Set last: if the callback throws, the flag stays false and the next start tries
            // again.
            this.initialPageLoaded = true;
        }
    }
    
    @Override
    public void onPageFinished(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
    }

    /**
     * False until the first non-blank page start; it is never reset here.
     */
    public boolean initialPageLoaded;
    
    public PageLoadTracker(CustomWebChromeClient webViewHolder) {
        this.webViewHolder = webViewHolder;
    }
}
