package com.mivario.pacsunv3;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The LoadingWebView that also keeps each script the app evaluates, so that a test can give the
 * page's answer to it.
 */
@Implements(WebView.class)
public class PageWebView extends LoadingWebView {
    final List<String> scripts = new ArrayList<>();
    private final List<String> unanswered = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        unanswered.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    static PageWebView of(WebView view) {
        return Shadow.extract(view);
    }

    /**
     * Answers each evaluation of this script not answered yet, as the page would; false when
     * there was none.
     */
    static boolean answer(WebView view, String script, String result) {
        PageWebView page = of(view);
        List<ValueCallback<String>> waiting = new ArrayList<>();
        for (int i = page.unanswered.size() - 1; i >= 0; i--) {
            if (page.unanswered.get(i).equals(script)) {
                page.unanswered.remove(i);
                waiting.add(0, page.callbacks.remove(i));
            }
        }
        for (ValueCallback<String> callback : waiting) {
            callback.onReceiveValue(result);
        }
        return !waiting.isEmpty();
    }
}
