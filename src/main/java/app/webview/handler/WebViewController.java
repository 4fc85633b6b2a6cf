package app.webview.handler;

import android.webkit.WebResourceRequest;

import app.browser.links.JsInjector;
import app.login.injection.InjectionStore;
import app.webview.state.InterceptorChain;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import i.m_2;
import i.r.c.h_2;

/**
 * Only the view is required at construction. The callbacks and clients are assigned later and may
 * still be null.
 */
public final class WebViewController {

    public final WebViewView view;
    
    public JsInjector presenter;
    public WebViewEventListener webViewClient;
    public InjectionStore webChromeClient;
    public i.r.b.l_2<? super WebResourceRequest, Boolean> shouldOverrideUrlCallback;
    public i.r.b.p<? super String, ? super CustomizableWebView, m_2> pageFinishedCallback;

    public InterceptorChain downloadHandler;
    
    public interface WebViewView {
    }

    public WebViewController(WebViewView view) {
        h_2.e(view, "view");
        this.view = view;
    }

    public final boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        h_2.e(request, "request");
        // With no callback, or a null result, the URL is not overridden.
        i.r.b.l_2<? super WebResourceRequest, Boolean> callback = shouldOverrideUrlCallback;
        if (callback != null) {
            Boolean result = callback.j(request);
            return result != null ? result : false;
        } else {
            return false;
        }
    }

}
