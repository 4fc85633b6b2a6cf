package app.webview.client;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;

import i.m_2;
import i.r.c.i_2;

/**
 * Asks the browser's listener to close the window. Without a listener nothing happens.
 */
public final class BrowserCloseAction extends i_2 implements i.r.b.a {

    public final InternalBrowser browser;

    @Override
    public Object b() {
        InternalBrowser.BrowserListener listener = this.browser.getListener$framework_release();
        if (listener != null) {
            listener.onCloseWindow();
        }
        return m_2.a;
    }

    public BrowserCloseAction(InternalBrowser browser) {
        super(0);
        this.browser = browser;
    }

}
