/*
 * Decides whether the internal browser overrides a navigation. URLs with an external scheme are
 * opened in another app, and intent-scheme URLs are handed to openIntentScheme with the browser's
 * web view. Everything else returns false, so the web view loads it itself. Each request is logged
 * through Timber before the decision.
 */
package app.webview.client;

import android.content.Context;
import android.webkit.WebResourceRequest;

import app.browser.links.LinkUtilsKt;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;
import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import timber.log.Timber;

public final class ShouldOverrideUrlHandler extends Lambda implements Function1 {

    public final InternalBrowser browser;

    @Override
    public Object invoke(Object argument) {
        // The argument must be a WebResourceRequest; the cast fails on anything else, and a null
        // one fails the check below.
        WebResourceRequest request = (WebResourceRequest) argument;
        Intrinsics.checkNotNullParameter(request, "request");
        StringBuilder message = new StringBuilder();
        message.append("shouldOverride ");
        message.append(request.getUrl());
        Timber.d(message.toString());
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "request.url.toString()");

        boolean handled;
        Context context;
        // The external scheme is checked first, so a URL matching both tests takes the external
        // path.
        if (LinkUtilsKt.isExternalScheme(url)) {
            message = new StringBuilder();
            message.append("shouldOverride openInExternalApp ");
            message.append(request.getUrl());
            Timber.d(message.toString());
            context = this.browser.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "context");
            url = request.getUrl().toString();
            Intrinsics.checkNotNullExpressionValue(url, "request.url.toString()");
            LinkUtilsKt.openUrl(context, url);
            handled = true;
        } else {
            url = request.getUrl().toString();
            Intrinsics.checkNotNullExpressionValue(url, "request.url.toString()");
            if (LinkUtilsKt.isIntentScheme(url)) {
                context = this.browser.getContext();
                CustomizableWebView webView = this.browser.webView;
                // The web view must be set before an intent URL arrives; otherwise
                // UninitializedPropertyAccessException is thrown.
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }

                url = request.getUrl().toString();
                Intrinsics.checkNotNullExpressionValue(url, "request.url.toString()");
                LinkUtilsKt.openIntentScheme(context, webView, url);
                handled = true;
            } else {
                handled = false;
            }
        }
        // true means the request was handled here and the web view should not load it.
        return handled;
    }

    public ShouldOverrideUrlHandler(InternalBrowser browser) {
        // Arity 1: takes the WebResourceRequest.
        super(1);
        this.browser = browser;
    }

}
