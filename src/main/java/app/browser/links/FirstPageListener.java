package app.browser.links;

import app.login.view2.ViewProvider;
import app.screen.ScanScreen;
import app.webview.events.UrlEventHandler;

import com.mivario.mobile.framework.MainScreenPresenter;

/**
 * One-shot handler: it removes itself from the home section on the first ready URL.
 */
public final class FirstPageListener extends UrlEventHandler {
    public final MainScreenPresenter presenter;

    public FirstPageListener(MainScreenPresenter mainScreenPresenter) {
        this.presenter = mainScreenPresenter;
    }

    @Override // app.webview.events.UrlEventHandler
    public void onUrlReady(String str) {
        i.r.c.h_2.e(str, "url");
        o.a.a.a("First page have reached readiness");
        // Progress is hidden whether or not a deep link follows.
        this.presenter.view.hideProgress();
        // Removing during handling means later ready events do not hide sections again.
        this.presenter.sections.get(this.presenter.view.getHomeSectionIndex()).getScreenData().removeUrlEventHandler(this);
        String str2 = this.presenter.view.getDeepLinkUrl();
        // Unless a deep link is handled, every section except the home one is hidden
        if (!this.presenter.isSameHostUrl(str2)) {
            int index = 0;
            for (Object obj : this.presenter.sections) {
                int next = index + 1;
                if (index >= 0) {
                    ScanScreen scanScreen = (ViewProvider) obj;
                    // The home index is read again on each pass and must stay within sections'
                    // range.
                    if (index != this.presenter.view.getHomeSectionIndex()) {
                        scanScreen.hide();
                    }
                    index = next;
                } else {
                    i.n.e_2.l();
                    throw null;
                }
            }
        }
    }
}
