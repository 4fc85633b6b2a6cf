package app.webview.client;

import android.webkit.WebView;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

/**
 * The same event is reported once for each web view type.
 */
public interface PageLoadListener {

    void onPageLoaded(WebView view, String description, String failingUrl);

    void onCustomPageLoaded(CustomizableWebView webView, String description, String failingUrl);

}
