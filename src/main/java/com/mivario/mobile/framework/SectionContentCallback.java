/*
 * Binds one section to the shared load listener, so the filter asks whether a url belongs to
 * another section.
 */
package com.mivario.mobile.framework;

import app.login.view2.IconScreen;
import app.webview.callback.UrlFilter;

/**
 * A section's url filter: urls that another section handles go to that section.
 */
public final class SectionContentCallback implements UrlFilter {
    public final ContentLoadListener loadListener;
    public final IconScreen section;

    public SectionContentCallback(ContentLoadListener loadListener, IconScreen section) {
        this.loadListener = loadListener;
        this.section = section;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        // True means another section took the url and this section must not load it.
        return loadListener.load(section, url);
    }
}
