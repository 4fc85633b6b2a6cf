/*
 * Passes each web view download start, with all five values unchanged, to the jsService callbacks
 * of the owner's web view.
 */
package app.webview.handler;

import android.webkit.DownloadListener;

import app.webview.chrome.CustomWebChromeClient;
import app.webview.state.WebChromeCallbacks;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadStartAdapter implements DownloadListener {

    public final CustomWebChromeClient owner;


    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The callbacks are read on each download, so a replaced jsService is used from then on;
        // the checks below throw if a null string is passed.
        WebChromeCallbacks callbacks = this.owner.webView.jsService;
        Intrinsics.checkNotNullExpressionValue(url, "url");
        Intrinsics.checkNotNullExpressionValue(userAgent, "userAgent");
        Intrinsics.checkNotNullExpressionValue(contentDisposition, "contentDisposition");
        Intrinsics.checkNotNullExpressionValue(mimeType, "mimeType");
        callbacks.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    public DownloadStartAdapter(CustomWebChromeClient owner) {
        this.owner = owner;
    }

}
