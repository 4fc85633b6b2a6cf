/*
 * Routes urls between sections. Given the asking section and a url, it scans the presenter's
 * sections in tab order. It hands the url to the first section that supports it.
 */
package com.mivario.mobile.framework;

import app.login.view2.IconScreen;

import java.util.List;

/**
 * Opens a url in the section that handles it (its own url or one of its handles_urls), when that
 * is another section than the one it was asked in.
 */
public final class ContentLoadListener {
    public final MainScreenPresenter presenter;

    public ContentLoadListener(MainScreenPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * True when another section took the url: its tab is selected and it loads the url.
     */
    public boolean load(IconScreen from, String url) {
        // Checked first, so a section keeps the urls it supports itself even when another section
        // also matches.
        if (from.isPatternSupported(url)) {
            return false;
        }
        List<? extends IconScreen> sections = presenter.sections;
        // Tab order breaks ties. The asking section can't match here, because a match for it
        // already returned above.
        for (int index = 0; index < sections.size(); index++) {
            if (sections.get(index).isPatternSupported(url)) {
                presenter.selectTab(index);
                sections.get(index).getScreenData().navigateTo(url);
                return true;
            }
        }
        return false;
    }
}
