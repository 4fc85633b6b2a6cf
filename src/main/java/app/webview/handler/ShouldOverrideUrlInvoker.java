/*
 * Arity-one function that forwards a WebResourceRequest to the owner web view's WebViewController
 * and returns its override decision, which is false when that controller has no callback. A null
 * request throws before forwarding.
 */
package app.webview.handler;

import android.webkit.WebResourceRequest;

import app.webview.chrome.CustomWebChromeClient;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ShouldOverrideUrlInvoker extends Lambda<Boolean> implements Function1<WebResourceRequest, Boolean> {

    public final CustomWebChromeClient owner;

    @Override
    public Boolean invoke(WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        return this.owner.webView.customClient.shouldOverrideUrlLoading(request);
    }

    public ShouldOverrideUrlInvoker(CustomWebChromeClient owner) {
        super(1);
        this.owner = owner;
    }

}
