package app.webview.chrome;

import android.webkit.ValueCallback;

import com.mivario.mobile.framework.ui.webview.CustomizableWebView.ScriptInjection;

import i.r.b.p;

/**
 * Passes the received value together with the ScriptInjection to the callback.
 */
public final class ValueCallbackAdapter<T> implements ValueCallback<String> {
    public final ScriptInjection source;
    public final p callback;

    public ValueCallbackAdapter(ScriptInjection source,
                                p callback) {
        this.source = source;
        this.callback = callback;
    }

    /**
     * The callback always receives the value first and the source injection second.
     */
    @Override
    public void onReceiveValue(final String it) {
        callback.h(it, source);
    }
}
