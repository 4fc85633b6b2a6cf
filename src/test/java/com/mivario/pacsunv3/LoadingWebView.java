/*
 * Makes every WebView under Robolectric report each requested page as loaded, and queues each
 * script evaluation with its callback until a test answers it. loadUrl and evaluateJavascript
 * record into the lists first and then delegate to ShadowWebView, so the base shadow's own
 * bookkeeping still works. answer finds the pending evaluations of one script and gives each of
 * them the page's result, in the order the app ran them.
 */
package com.mivario.pacsunv3;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view loads no page. This one tells its clients that each page it is asked for
 * started, progressed and finished, with Robolectric's own successful-load callbacks, as the web
 * engine would. It keeps every url it was asked to load and every script the app ran in it, so
 * that a test can give the page's answer to a script.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {
    final List<String> loaded = new ArrayList<>();
    final List<String> scripts = new ArrayList<>();
    /**
     * unanswered and callbacks are parallel lists: entry i of one belongs with entry i of the
     * other, so entries are only ever added or removed from both together.
     */
    private final List<String> unanswered = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        // Every url is reported as a successful load, whatever it points to.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        unanswered.add(script);
        callbacks.add(callback);
        super.evaluateJavascript(script, callback);
    }

    static LoadingWebView of(WebView view) {
        return Shadow.extract(view);
    }

    static LoadingWebView of(MainActivity activity, int section) {
        return of(((app.web.section.WebSectionView) activity.presenter.sections.get(section)).webView);
    }

    /**
     * Answers each evaluation of this script not answered yet, as the page would; false when
     * there was none.
     */
    static boolean answer(WebView view, String script, String result) {
        LoadingWebView page = of(view);
        List<ValueCallback<String>> waiting = new ArrayList<>();
        // Walking backwards keeps the lower indices valid after each remove, and inserting at the
        // front restores run order: pending [s, t, s] yields callbacks 0 and then 2, while t stays
        // queued.
        for (int i = page.unanswered.size() - 1; i >= 0; i--) {
            if (page.unanswered.get(i).equals(script)) {
                page.unanswered.remove(i);
                waiting.add(0, page.callbacks.remove(i));
            }
        }
        // Callbacks run only after the lists are updated, so a callback that evaluates the same
        // script again queues a new entry that this call leaves unanswered.
        for (ValueCallback<String> callback : waiting) {
            callback.onReceiveValue(result);
        }
        return !waiting.isEmpty();
    }
}
