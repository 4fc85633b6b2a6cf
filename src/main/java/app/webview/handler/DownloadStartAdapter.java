package app.webview.handler;

import android.webkit.DownloadListener;

import app.webview.chrome.CustomWebChromeClient;
import app.webview.state.WebChromeCallbacks;

import i.r.c.h_2;

/**
 * Forwards each download unchanged. The owner's web view must have jsService set before any
 * download starts.
 */
public final class DownloadStartAdapter implements DownloadListener {

    public final CustomWebChromeClient owner;


    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        WebChromeCallbacks callbacks = this.owner.webView.jsService;
        h_2.d(url, "url");
        h_2.d(userAgent, "userAgent");
        h_2.d(contentDisposition, "contentDisposition");
        h_2.d(mimeType, "mimeType");
        callbacks.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    public DownloadStartAdapter(CustomWebChromeClient owner) {
        this.owner = owner;
    }

}
