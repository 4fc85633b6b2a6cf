package app.webview.handler;

import android.webkit.WebResourceRequest;

import app.webview.chrome.CustomWebChromeClient;

import i.r.b.l_2;
import i.r.c.h_2;
import i.r.c.i_2;

/**
 * Looks up the controller on the web view at call time, so a replaced customClient applies without
 * rebuilding this.
 */
public final class ShouldOverrideUrlInvoker extends i_2 implements l_2 {

    public final CustomWebChromeClient owner;

    @Override
    public Object j(Object argument) {
        WebResourceRequest request = (WebResourceRequest) argument;
        h_2.e(request, "request");
        return this.owner.webView.customClient.shouldOverrideUrlLoading(request);
    }

    public ShouldOverrideUrlInvoker(CustomWebChromeClient owner) {
        super(1);
        this.owner = owner;
    }

}
