package app.webview.chrome;

import android.webkit.DownloadListener;

import app.webview.state.WebChromeCallbacks;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

/**
 * Delegates downloads to {@link WebChromeCallbacks#onDownloadStart(String, String, String, String, long)}
 * of the web view.
 */
public final class AppDownloadListener implements DownloadListener {


    public final CustomizableWebView webView;

    public AppDownloadListener(CustomizableWebView webView) {
        this.webView = webView;
    }


    /**
     * The jsService field is read at download time and is not null-checked, so it must be
     * set before any download begins.
     */
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        WebChromeCallbacks chromeCallbacks = webView.jsService;
        chromeCallbacks.onDownloadStart(
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength
        );
    }


}
