/*
 * Download listener for the web views, tied to the main screen presenter given at construction.
 */
package app.browser.links;

import app.webview.state.WebChromeCallbacks;

import com.mivario.mobile.framework.MainScreenPresenter;

/**
 * Sends the web views' downloads to the main screen's view.
 */
public final class DownloadHost implements WebChromeCallbacks.DownloadListener {
    public final MainScreenPresenter owner;

    public DownloadHost(MainScreenPresenter owner) {
        this.owner = owner;
    }
}
