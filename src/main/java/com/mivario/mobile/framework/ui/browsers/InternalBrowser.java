/*
 * Hosts a CustomizableWebView inside an inflated layout with a progress bar. It wires that view to
 * close, page-state and URL-override handlers that are each built around this browser, and to one
 * injection store and interceptor chain kept for the browser's lifetime. loadPage must run before
 * goBackIfPossible, getCurrentUrl or inject, because they read the webView field that loadPage
 * sets. The browser is also a PageConsumer and receives script results itself. BrowserListener
 * lists the close and page start and finish callbacks a client can register.
 */
package com.mivario.mobile.framework.ui.browsers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;
import com.july.pacsun.R;

import app.webview.client.BrowserCloseAction;
import app.webview.client.InternalWebViewClient;
import app.webview.client.ShouldOverrideUrlHandler;
import app.webview.state.InterceptorChain;
import app.webview.state.InterceptorChainImpl;

import app.login.injection.JsInjection;
import app.login.injection.InjectionRegistryImpl;
import app.login.injection.InjectionStore;
import app.login.injection.PageConsumer;

public final class InternalBrowser extends FrameLayout implements PageConsumer {

    public CustomizableWebView webView;
    public BrowserListener listener;
    /**
     * Created once per browser and passed to the web view on every loadPage, so the same store is
     * shared across page loads.
     */
    public final InjectionStore injection = new InjectionRegistryImpl.InjectionList();
    public final InterceptorChain interceptors = new InterceptorChainImpl();
    public final View progressBar;

    public InternalBrowser(Context context) {
        super(context);
        FrameLayout.inflate(getContext(), R.layout.separate_activity_browser, this);
        progressBar = findViewById(R.id.pb_progress_bar);
    }

    public InternalBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout.inflate(getContext(), R.layout.separate_activity_browser, this);
        progressBar = findViewById(R.id.pb_progress_bar);
    }

    public final void loadPage(WebView webView, String url, String userAgent) {
        if (webView != null) {
            // A supplied WebView replaces the one inflated from the layout and takes over its id,
            // so the lookup below finds whichever view is current.
            removeView(findViewById(R.id.webView));
            addView(webView);
            webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            webView.setId(R.id.webView);
        }
        // Whether the view under this id was inflated or passed in, it must be a
        // CustomizableWebView or the cast throws.
        this.webView = (CustomizableWebView) findViewById(R.id.webView);
        WebSettings settings = this.webView.getSettings();
        settings.setUserAgentString(userAgent);
        this.webView.setCustomCloseWindowDelegate(new BrowserCloseAction(this));
        this.webView.setCustomPageStateListener(new InternalWebViewClient(this));
        this.webView.setCustomShouldOverrideUrl(new ShouldOverrideUrlHandler(this));
        this.webView.setInjectionTome(injection);
        this.webView.setInterceptors(interceptors);
        // Settings, handlers, store and chain are all attached before loading so that the first
        // page already uses them.
        this.webView.loadUrl(url);
    }

    public final boolean goBackIfPossible() {
        // Returns false when there is no history to go back to, leaving the back action to the
        // caller.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public final String getCurrentUrl() {
        return webView.getUrl();
    }

    public final BrowserListener getListener$framework_release() {
        return listener;
    }

    @Override
    public void inject(JsInjection injection) {
        // The script's result string and this browser are handed to the injection's own result
        // handler.
        webView.evaluateJavascript(injection.getScript(), result -> injection.getResultHandler().invoke(result, this));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The WebView is destroyed on every detach, so this browser cannot be reattached and
        // reused. Before loadPage there is none yet.
        if (webView != null) {
            webView.destroy();
        }
    }

    public final void setListener$framework_release(BrowserListener listener) {
        this.listener = listener;
    }

    public interface BrowserListener {
        void onCloseWindow();

        void onPageFinished(String url);

        void onPageStarted(String url);
    }
}
