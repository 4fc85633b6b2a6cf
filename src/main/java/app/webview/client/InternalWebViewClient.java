/*
 * Reacts to page events for an InternalBrowser: it shows the progress bar when a page starts,
 * hides it once progress passes 60, and forwards start and finish to the browser's listener. The
 * error and auth callbacks only check their arguments for null and otherwise do nothing.
 */
package app.webview.client;

import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import app.webview.failure.FailureReason;
import app.webview.handler.WebViewEventListener;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;

import kotlin.jvm.internal.Intrinsics;

public final class InternalWebViewClient implements WebViewEventListener {

    public final InternalBrowser browser;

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
    public void onReceivedHttpError(WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");
    }

    @Override
    public void onReceivedHttpAuthRequest(HttpAuthHandler handler, String host, String realm) {
        // host and realm may be null; only handler is checked.
        Intrinsics.checkNotNullParameter(handler, "handler");
    }

    @Override
    public void onPageStarted(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Shown on each start, so a new navigation brings the bar back even after an earlier page
        // hid it.
        this.browser.progressBar.setVisibility(View.VISIBLE);
        InternalBrowser.BrowserListener listener = this.browser.getListener$framework_release();
        if (listener != null) {
            listener.onPageStarted(url);
        }

    }

    @Override
    public void onProgressChanged(String url, int progress) {
        Intrinsics.checkNotNullParameter(url, "url");
        // The test is strictly above 60: at 60 the bar stays, and at 61 it goes GONE. Nothing here
        // shows it again before the next page start.
        if (progress > 60) {
            this.browser.progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPageFinished(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Unlike onPageStarted, finishing does not touch the progress bar.
        InternalBrowser.BrowserListener listener = this.browser.getListener$framework_release();
        if (listener != null) {
            listener.onPageFinished(url);
        }

    }

    public InternalWebViewClient(InternalBrowser browser) {
        super();
        this.browser = browser;
    }
}
