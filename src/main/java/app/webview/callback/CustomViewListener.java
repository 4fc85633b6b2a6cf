/*
 * Two calls that bracket a page's full-screen view; the callback comes from WebChromeClient.
 */
package app.webview.callback;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows and hides the full-screen view (such as HTML5 video) that a page asks for.
 */
public interface CustomViewListener {
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();
}
