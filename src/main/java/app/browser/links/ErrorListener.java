package app.browser.links;

import app.webview.events.UrlEventHandler;
import app.webview.failure.FailureReason;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorListener extends UrlEventHandler {
    public final SectionInitializer loader;

    public ErrorListener(SectionInitializer sectionInitializer) {
        this.loader = sectionInitializer;
    }

    @Override // app.webview.events.UrlEventHandler
    public void onUrlError(FailureReason failureReason) {
        Intrinsics.checkNotNullParameter(failureReason, "error");
        // Only a failure with ordinal 0 reports a lost connection; reordering FailureReason changes
        // which failure triggers it.
        if (failureReason.ordinal() == 0) {
            this.loader.presenter.connectivityMonitor.stop();
        }
    }
}
