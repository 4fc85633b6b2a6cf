/*
 * Routes a web view's page callbacks to the controller held in the host view's customClient field.
 * Requests go through the controller's interceptors, and URL overrides are decided by the
 * controller. Page start and finish first evaluate JavaScript injections for the matching trigger,
 * then notify the event listener. Error, HTTP error, authentication and SSL events go straight to
 * that listener. The controller is read without a null check, so it must be set before loading
 * begins, while its interceptor chain, injector and listener are each optional.
 */
package app.webview.chrome;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.browser.links.JsInjector;
import app.login.injection.JsInjection;
import app.webview.failure.FailureReason;
import app.webview.handler.WebViewController;
import app.webview.handler.WebViewEventListener;
import app.webview.intercept.ResponseInterceptor;
import app.webview.state.InterceptorChain;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView;

import java.util.List;
import kotlin.collections.CollectionsKt;
import timber.log.Timber;

/**
 * Delegates page events to the {@link WebViewController}
 * of the parent {@link CustomizableWebView}.
 */
public final class AppWebViewClient extends WebViewClient {


    /**
     * Host view whose customClient is read afresh on every callback, so a replaced controller
     * takes effect at once.
     */
    public final CustomizableWebView webView;

    public AppWebViewClient(CustomizableWebView webView) {
        this.webView = webView;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        WebViewController controller = webView.customClient;
        InterceptorChain interceptorChain = controller.interceptorTome;
        List list;
        // A missing chain and a null list both lead to the empty list, so the loop runs zero times
        // and null is returned.
        if (interceptorChain == null || (list = interceptorChain.getInterceptors()) == null) {
            // no interceptors: use an empty list
            list = CollectionsKt.emptyList();
        }
        // the first interceptor that returns a response wins
        for (ResponseInterceptor interceptor : (List<ResponseInterceptor>) list) {
            WebResourceResponse response = interceptor.shouldInterceptRequest(request);
            if (response != null) {
                return response;
            }
        }
        // Null tells the WebView to load the request normally.
        return null;
    }


    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // The controller's answer is returned unchanged; true stops the WebView from loading the
        // URL itself.
        return webView.customClient.shouldOverrideUrlLoading(request);
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        Timber.d("Loading error is " + errorCode + " " + description);
        WebViewController controller = webView.customClient;
        // -2 is a failed host lookup, reported as no network
        FailureReason reason = errorCode != -2 ? FailureReason.OTHER : FailureReason.NO_NETWORK;
        // Every error code other than -2 maps to OTHER, and without a listener the error is only
        // written to the debug log.
        WebViewEventListener eventListener = controller.eventListener;
        if (eventListener != null) {
            eventListener.onReceivedError(reason);
        }
    }


    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Default handling runs before the injections and the listener.
        super.onPageStarted(view, url, favicon);
        WebViewController controller = webView.customClient;
        JsInjector jsInjector = controller.jsInjector;
        if (jsInjector != null) {
            // Start-trigger injections are evaluated before the listener is told the page started.
            jsInjector.evaluateInjections(url, JsInjection.Trigger.Start);
        }
        WebViewEventListener eventListener = controller.eventListener;
        if (eventListener != null) {
            eventListener.onPageStarted(url);
        }
    }


    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        WebViewController controller = webView.customClient;
        JsInjector jsInjector = controller.jsInjector;
        if (jsInjector != null) {
            // Mirrors the start path: End-trigger injections are evaluated before onPageFinished
            // reaches the listener.
            jsInjector.evaluateInjections(url, JsInjection.Trigger.End);
        }
        WebViewEventListener eventListener = controller.eventListener;
        if (eventListener != null) {
            eventListener.onPageFinished(url);
        }
    }


    @Override
    public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
        WebViewEventListener eventListener = webView.customClient.eventListener;
        if (eventListener != null) {
            // The error response passes through unchanged, and without a listener the HTTP error
            // is dropped.
            eventListener.onReceivedHttpError(errorResponse);
        }
    }


    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        WebViewEventListener eventListener = webView.customClient.eventListener;
        if (eventListener != null) {
            // Host and realm go to the listener together with the handler that proceeds or cancels
            // the request.
            eventListener.onReceivedHttpAuthRequest(handler, host, realm);
        }
    }


    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        WebViewEventListener eventListener = webView.customClient.eventListener;
        if (eventListener != null) {
            // The order flips here: the listener takes the error first, then the handler that
            // proceeds or cancels the load.
            eventListener.onReceivedSslError(error, handler);
        }
    }


}
