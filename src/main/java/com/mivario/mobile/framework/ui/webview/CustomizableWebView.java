/*
 * A WebView that, at construction, enables JavaScript, DOM storage, multiple windows, geolocation
 * and third-party cookies. It routes page behaviour through a WebViewController, which holds the
 * URL-override callback, event listener, injection store, injector and interceptor chain set
 * through the setters here. The inner ScriptInjection is the controller's view: it evaluates
 * injection scripts on this web view and reports its current URL. checkCurrentUrl does nothing
 * until setInjectionTome has built an injector. With a SwipeRefreshLayout parent, the view
 * disables refresh on each touch down and re-enables it when vertical scrolling is clamped and
 * pull-to-refresh is allowed.
 */
package com.mivario.mobile.framework.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.links.JsInjector;
import app.webview.handler.WebViewController;
import app.webview.handler.WebViewEventListener;
import app.webview.handler.WebViewOwner;
import app.webview.state.InterceptorChain;
import app.webview.state.InterceptorChainImpl;
import app.webview.state.WebChromeCallbacks;
import app.screen.ScreenMarker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.List;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;
import org.koin.java.KoinJavaComponent;

import app.webview.callback.CustomViewListener;
import app.webview.callback.ViewportHolder;
import app.login.js.provider.StringSupplier;
import app.login.injection.InjectionRegistryImpl;
import app.login.injection.InjectionStore;
import app.login.injection.JsInjection;
import app.login.injection.PageConsumer;
import app.webview.chrome.AppDownloadListener;
import app.webview.chrome.AppWebViewClient;
import app.webview.chrome.CustomWebChromeClient;
import app.webview.chrome.ValueCallbackAdapter;

public final class CustomizableWebView extends WebView implements KoinComponent {

    public CustomizableWebView selfRef;
    public ScreenMarker locationDelegate;
    public CustomViewListener customViewDelegate;
    public Function0<Unit> customCloseWindowDelegate;
    /**
     * Defaults to false, so overscroll never re-enables a parent SwipeRefreshLayout until
     * setAllowPullToRefresh(true) is called.
     */
    public boolean allowPullToRefresh;
    /**
     * Field initializers run before either constructor body, so the controller and its
     * ScriptInjection already exist when configureSettings and the client setup run.
     */
    public final WebViewController customClient = new WebViewController(new ScriptInjection());
    /**
     * Starts with a default ViewportHolder, so it is non-null unless null is passed to
     * setJsDialogDelegate.
     */
    public ViewportHolder jsDialogDelegate = new ViewportHolder();
    /**
     * Looked up from the global Koin container while the view is created, so Koin must be started
     * with a WebChromeCallbacks definition beforehand.
     */
    public final WebChromeCallbacks jsService = KoinJavaComponent.get(WebChromeCallbacks.class);
    /**
     * getJsInterfaces returns this same list, so callers add to it directly.
     */
    public final List<StringSupplier> jsInterfaces = new ArrayList<>();

    public CustomizableWebView(Context context) {
        super(context);
        configureSettings();
        setWebViewClient(new AppWebViewClient(this));
        setWebChromeClient(new CustomWebChromeClient(this));
        setDownloadListener(new AppDownloadListener(this));
    }

    public CustomizableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSettings();
        setWebViewClient(new AppWebViewClient(this));
        setWebChromeClient(new CustomWebChromeClient(this));
        setDownloadListener(new AppDownloadListener(this));
    }

    public final void checkCurrentUrl() {
        WebViewController controller = customClient;
        // Nothing runs when no page is loaded or when setInjectionTome has not yet created a
        // JsInjector.
        String url = ((ScriptInjection) controller.view).currentUrl();
        if (url != null) {
            JsInjector jsInjector = controller.jsInjector;
            if (jsInjector != null) {
                jsInjector.evaluateInjections(url, JsInjection.Trigger.Continuous);
            }
        }
    }

    public final void configureSettings() {
        // Third-party cookie acceptance is set per WebView instance, so each new view needs this
        // call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // With multiple windows supported, window.open and target=_blank links go to the chrome
        // client's onCreateWindow instead of loading in place.
        getSettings().setSupportMultipleWindows(true);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Overview mode together with a wide viewport lets pages without a viewport meta tag zoom
        // out to fit the screen width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        getSettings().setGeolocationEnabled(true);
        // Removes the "; wv" WebView marker from the user agent.
        String current = getSettings().getUserAgentString();
        // If the marker is absent the agent is unchanged, and later prefix or suffix calls build
        // on this string.
        getSettings().setUserAgentString(current.replace("; wv", ""));
    }

    public final boolean getAllowPullToRefresh() {
        return allowPullToRefresh;
    }

    public final InjectionStore getInjectionTome() {
        InjectionStore tome = customClient.injectionTome;
        // With no store set, a new store is returned on each call and is not saved, so anything
        // added to it never reaches the controller.
        return tome == null ? new InjectionRegistryImpl.InjectionList() : tome;
    }

    public final InterceptorChain getInterceptors() {
        InterceptorChain interceptorTome = customClient.interceptorTome;
        // As with the store, a fresh chain is returned and not kept when none has been set.
        return interceptorTome == null ? new InterceptorChainImpl() : interceptorTome;
    }

    public final List<StringSupplier> getJsInterfaces() {
        return jsInterfaces;
    }

    @Override
    public Koin getKoin() {
        // Uses the same global Koin context that jsService was resolved from.
        return KoinJavaComponent.getKoin();
    }

    public final boolean getSupportsOpeningNewWindows() {
        return getSettings().supportMultipleWindows();
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY means vertical scrolling hit a content edge. When pull-to-refresh is allowed,
        // that is where the parent refresh layout is turned back on.
        if (clampedY && allowPullToRefresh) {
            ViewParent parent = getParent();
            if (parent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) parent).setEnabled(true);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // The result of the superclass call is ignored and true is always returned, so this view
        // consumes every touch event it receives.
        super.onTouchEvent(ev);
        // Each new gesture disables the parent refresh layout so vertical drags scroll the page.
        // onOverScrolled turns it back on once scrolling is clamped.
        if (ev != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) parent).setEnabled(false);
            }
        }
        return true;
    }

    public final void setAllowPullToRefresh(boolean allowPullToRefresh) {
        this.allowPullToRefresh = allowPullToRefresh;
    }

    public final void setCustomCloseWindowDelegate(Function0<Unit> customCloseWindowDelegate) {
        this.customCloseWindowDelegate = customCloseWindowDelegate;
    }

    public final void setCustomNewWindowListener(Function2<? super String, ? super CustomizableWebView, Unit> listener) {
        customClient.pageFinishedCallback = listener;
    }

    public final void setCustomPageStateListener(WebViewEventListener listener) {
        customClient.eventListener = listener;
    }

    public final void setCustomShouldOverrideUrl(Function1<? super WebResourceRequest, Boolean> listener) {
        customClient.shouldOverrideUrlCallback = listener;
    }

    public final void setCustomViewDelegate(CustomViewListener customViewDelegate) {
        this.customViewDelegate = customViewDelegate;
    }

    public final void setInjectionTome(InjectionStore tome) {
        WebViewController controller = customClient;
        controller.injectionTome = tome;
        // Each call builds a new JsInjector bound to the controller, replacing the previous
        // injector and store.
        JsInjector jsInjector = new JsInjector(tome);
        jsInjector.browser = new WebViewOwner(controller);
        controller.jsInjector = jsInjector;
    }

    public final void setInterceptors(InterceptorChain interceptorTome) {
        customClient.interceptorTome = interceptorTome;
    }

    public final void setJsDialogDelegate(ViewportHolder delegate) {
        jsDialogDelegate = delegate;
    }

    public final void setLocationDelegate(ScreenMarker delegate) {
        locationDelegate = delegate;
    }

    public final void setSupportsOpeningNewWindows(boolean supported) {
        getSettings().setSupportMultipleWindows(supported);
    }

    public final void setUserAgentPrefix(String prefix) {
        WebSettings settings = getSettings();
        String current = getSettings().getUserAgentString();
        // Example: the prefix "App/1" on the agent "Mozilla/5.0 ..." gives "App/1 Mozilla/5.0
        // ...". Repeated calls stack their prefixes.
        settings.setUserAgentString(prefix + " " + current);
    }

    public final void setUserAgentSuffix(String suffix) {
        WebSettings settings = getSettings();
        // Each call appends again, so calling it twice adds the suffix twice.
        settings.setUserAgentString(settings.getUserAgentString() + " " + suffix);
    }

    public final class ScriptInjection implements WebViewController.WebViewView, PageConsumer {
        public final CustomizableWebView webView = CustomizableWebView.this;

        @Override
        public void inject(JsInjection injection) {
            // evaluateJavascript runs asynchronously, and its result later arrives on the UI
            // thread as a JSON-encoded string.
            String script = injection.getScript();
            Function2<String, PageConsumer, Unit> resultHandler = injection.getResultHandler();
            // The script result reaches the injection's result handler through
            // ValueCallbackAdapter.
            CustomizableWebView.this.evaluateJavascript(script, new ValueCallbackAdapter<>(this, resultHandler));
        }

        public final String currentUrl() {
            return CustomizableWebView.this.getUrl();
        }
    }
}
