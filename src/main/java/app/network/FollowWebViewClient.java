/*
 * Connects page lifecycle and navigation events to FollowWebView: it reinjects the bridge script
 * as pages load and lets handleUrl decide whether each navigation stays in the view.
 */
package app.network;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FollowWebViewClient extends WebViewClient {
    public final FollowWebView webView;

    public FollowWebViewClient(FollowWebView webView){
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Injecting again after the page has finished makes the links and inset values present in
        // the loaded document, not just at the start of the load.
        FollowWebView.injectJavascript(this.webView);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FollowWebView.injectJavascript(this.webView);
    }

    /**
     * Older callback taking a plain URL string. It gives the same decision as the request-based
     * overload below.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return this.webView.handleUrl(this.webView.getContext(), url);
    }

    /**
     * Used on API 21 and above. Returning true cancels the WebView's own load of the request.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return this.webView.handleUrl(this.webView.getContext(), request.getUrl().toString());
    }
}
