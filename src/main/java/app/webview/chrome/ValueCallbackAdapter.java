/*
 * Adapts a WebView string ValueCallback to a two-argument Kotlin function. Each received value is
 * passed together with the fixed ScriptInjection the adapter was built with.
 */
package app.webview.chrome;

import android.webkit.ValueCallback;

import app.login.injection.PageConsumer;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView.ScriptInjection;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Passes the received value together with the ScriptInjection to the callback.
 */
public final class ValueCallbackAdapter<T> implements ValueCallback<String> {
    public final ScriptInjection source;
    public final Function2<String, PageConsumer, Unit> callback;

    public ValueCallbackAdapter(ScriptInjection source,
                                Function2<String, PageConsumer, Unit> callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    public void onReceiveValue(final String it) {
        // The ScriptInjection fills the PageConsumer parameter, and the function's Unit result is
        // discarded.
        callback.invoke(it, source);
    }
}
