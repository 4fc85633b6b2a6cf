/*
 * Holds the hooks a web view uses: the JS injector, event listener, injection and interceptor
 * stores, and two callbacks, all set from outside after construction. Its one behavior,
 * shouldOverrideUrlLoading, defers to shouldOverrideUrlCallback.
 */
package app.webview.handler;

import android.webkit.WebResourceRequest;

import app.browser.links.JsInjector;
import app.login.injection.InjectionStore;
import app.webview.state.InterceptorChain;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class WebViewController {

    public final WebViewView view;
    
    public JsInjector jsInjector;
    public WebViewEventListener eventListener;
    public InjectionStore injectionTome;
    public Function1<? super WebResourceRequest, Boolean> shouldOverrideUrlCallback;
    /**
     * PageLoadTracker calls this with the first non-blank started URL and the hidden web view.
     */
    public Function2<? super String, ? super CustomizableWebView, Unit> pageFinishedCallback;

    public InterceptorChain interceptorTome;
    
    public interface WebViewView {
    }

    public WebViewController(WebViewView view) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.view = view;
    }

    public final boolean shouldOverrideUrlLoading(WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        Function1<? super WebResourceRequest, Boolean> callback = shouldOverrideUrlCallback;
        if (callback != null) {
            Boolean result = callback.invoke(request);
            // A null Boolean from the callback counts as false, the same as a missing callback.
            return result != null ? result : false;
        } else {
            return false;
        }
    }

}
