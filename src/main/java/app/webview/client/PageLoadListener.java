package app.webview.client;

import android.webkit.WebView;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

/**
 * Opens a url with the given user agent, in the full-screen browser or in a browser dialog.
 */
public interface PageLoadListener {

    void openBrowser(WebView view, String url, String userAgent);

    void openBrowserDialog(CustomizableWebView webView, String url, String userAgent);

}
