/*
 * No-argument callback that tells the browser's listener, if one is set, that the window should
 * close, then returns Unit.
 */
package app.webview.client;

import com.mivario.mobile.framework.ui.browsers.InternalBrowser;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;

public final class BrowserCloseAction extends Lambda implements Function0 {

    public final InternalBrowser browser;

    @Override
    public Object invoke() {
        // A null listener makes this a no-op.
        InternalBrowser.BrowserListener listener = this.browser.getListener$framework_release();
        if (listener != null) {
            listener.onCloseWindow();
        }
        return Unit.INSTANCE;
    }

    public BrowserCloseAction(InternalBrowser browser) {
        super(0);
        this.browser = browser;
    }

}
