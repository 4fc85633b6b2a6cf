/*
 * File chooser listener for the web views, tied to the main screen presenter given at
 * construction.
 */
package app.browser.links;

import app.webview.state.WebChromeCallbacks;

import com.mivario.mobile.framework.MainScreenPresenter;

/**
 * Sends the web views' file chooser requests to the main screen's view.
 */
public final class FileChooserHost implements WebChromeCallbacks.FileChooserListener {
    public final MainScreenPresenter owner;

    public FileChooserHost(MainScreenPresenter owner) {
        this.owner = owner;
    }
}
