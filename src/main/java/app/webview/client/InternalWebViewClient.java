package app.webview.client;

import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import app.webview.failure.FailureReason;
import app.webview.handler.WebViewEventListener;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;

import i.r.c.h_2;

/**
 * Error and auth callbacks only check their arguments and take no other action.
 */
public final class InternalWebViewClient implements WebViewEventListener {

    public final InternalBrowser browser;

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
    public void onReceivedHttpError(WebResourceResponse errorResponse) {
        h_2.e(errorResponse, "errorResponse");
    }

    @Override
    public void onReceivedHttpAuthRequest(HttpAuthHandler handler, String host, String realm) {
        h_2.e(handler, "handler");
    }

    @Override
    public void onPageStarted(String url) {
        h_2.e(url, "url");
        // The progress bar comes back on every page start.
        this.browser.progressBar.setVisibility(View.VISIBLE);
        InternalBrowser.BrowserListener listener = this.browser.getListener$framework_release();
        if (listener != null) {
            listener.onPageFinished(url);
        }

    }

    @Override
    public void onProgressChanged(String url, int progress) {
        h_2.e(url, "url");
        // It hides once progress passes 60, so it can disappear before the load ends. At exactly
        // 60 it stays visible.
        if (progress > 60) {
            this.browser.progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPageFinished(String url) {
        h_2.e(url, "url");
        InternalBrowser.BrowserListener listener = this.browser.getListener$framework_release();
        if (listener != null) {
            listener.onPageStarted(url);
        }

    }

    public InternalWebViewClient(InternalBrowser browser) {
        super();
        this.browser = browser;
    }
}
