package app.browser.links;

import app.webview.events.UrlEventHandler;
import app.webview.failure.FailureReason;

public final class ErrorListener extends UrlEventHandler {
    public final SectionInitializer loader;

    public ErrorListener(SectionInitializer sectionInitializer) {
        this.loader = sectionInitializer;
    }

    @Override // app.webview.events.UrlEventHandler
    public void onUrlError(FailureReason failureReason) {
        i.r.c.h_2.e(failureReason, "error");
        // Only the failure with ordinal 0 reloads user data; reordering FailureReason changes
        // which failure triggers it.
        if (failureReason.ordinal() == 0) {
            this.loader.presenter.userDataManager.reload();
        }
    }
}
