package com.mivario.pacsunv3;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * LoadingWebView that also keeps every url a web view was asked to load and every script the app
 * ran in it.
 */
@Implements(WebView.class)
public class PageRecordingWebView extends LoadingWebView {
    final List<String> loaded = new ArrayList<>();
    final List<String> scripts = new ArrayList<>();

    static PageRecordingWebView of(MainActivity activity, int section) {
        return Shadow.extract(((app.web.section.WebSectionView) activity.presenter.sections.get(section)).webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
