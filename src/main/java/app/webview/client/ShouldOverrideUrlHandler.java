package app.webview.client;

import android.content.Context;
import android.webkit.WebResourceRequest;

import app.browser.links.LinkUtilsKt;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;
import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import i.r.b.l_2;
import i.r.c.h_2;
import i.r.c.i_2;

/**
 * Returns true when the URL was handed to another app. Returns false to leave the load to the
 * caller.
 */
public final class ShouldOverrideUrlHandler extends i_2 implements l_2 {

    public final InternalBrowser browser;

    @Override
    public Object j(Object argument) {
        WebResourceRequest request = (WebResourceRequest) argument;
        h_2.e(request, "request");
        StringBuilder message = new StringBuilder();
        message.append("shouldOverride ");
        message.append(request.getUrl());
        o.a.a.a(message.toString());
        String url = request.getUrl().toString();
        h_2.d(url, "request.url.toString()");

        boolean handled;
        Context context;
        // External schemes are checked first, so a URL matching both checks goes to openUrl.
        if (LinkUtilsKt.isExternalScheme(url)) {
            message = new StringBuilder();
            message.append("shouldOverride openInExternalApp ");
            message.append(request.getUrl());
            o.a.a.a(message.toString());
            context = this.browser.getContext();
            h_2.d(context, "context");
            url = request.getUrl().toString();
            h_2.d(url, "request.url.toString()");
            LinkUtilsKt.openUrl(context, url);
            handled = true;
        } else {
            url = request.getUrl().toString();
            h_2.d(url, "request.url.toString()");
            if (LinkUtilsKt.isIntentScheme(url)) {
                context = this.browser.getContext();
                CustomizableWebView webView = this.browser.webView;
                // An intent URL needs the browser's web view. Without one this throws instead of
                // returning false.
                if (webView == null) {
                    h_2.j("webView");
                    throw null;
                }

                url = request.getUrl().toString();
                h_2.d(url, "request.url.toString()");
                LinkUtilsKt.openIntentScheme(context, webView, url);
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    public ShouldOverrideUrlHandler(InternalBrowser browser) {
        super(1);
        this.browser = browser;
    }

}
