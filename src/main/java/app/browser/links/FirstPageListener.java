/*
 * Reacts to the home section's first page becoming ready by hiding the progress indicator,
 * unregistering itself so the setup runs only once, and then hiding the non-home sections when the
 * deep link URL is not same-host.
 */
package app.browser.links;

import app.login.view2.IconScreen;
import app.screen.ScanScreen;
import app.webview.events.UrlEventHandler;

import com.mivario.mobile.framework.MainScreenPresenter;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;

public final class FirstPageListener extends UrlEventHandler {
    public final MainScreenPresenter presenter;

    public FirstPageListener(MainScreenPresenter mainScreenPresenter) {
        this.presenter = mainScreenPresenter;
    }

    @Override // app.webview.events.UrlEventHandler
    public void onUrlReady(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        Timber.d("First page have reached readiness");
        this.presenter.view.hideProgress();
        // Detaching from the home section's URL listeners keeps later page-ready events on that
        // section from rerunning this setup.
        this.presenter.sections.get(this.presenter.view.getHomeSectionIndex()).getScreenData().removeUrlListener(this);
        String deepLinkUrl = this.presenter.view.getDeepLinkUrl();
        // Unless a deep link is handled, every section except the home one is hidden
        if (!this.presenter.isSameHostUrl(deepLinkUrl)) {
            int index = 0;
            for (Object obj : this.presenter.sections) {
                int next = index + 1;
                if (index >= 0) {
                    ScanScreen scanScreen = (IconScreen) obj;
                    // Sections are matched to the home section by position in the presenter's
                    // list, so the list order must agree with getHomeSectionIndex.
                    if (index != this.presenter.view.getHomeSectionIndex()) {
                        scanScreen.hide();
                    }
                    index = next;
                } else {
                    // The index goes negative only after int overflow, which the Kotlin helper
                    // reports by throwing.
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
            }
        }
    }
}
