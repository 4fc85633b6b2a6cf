/*
 * Function applied to a URL event handler that reports the stored failure reason through
 * onUrlError.
 */
package app.web.section;

import app.webview.events.UrlEventHandler;
import app.webview.failure.FailureReason;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class InjectionAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final FailureReason injection;

  public InjectionAction(FailureReason failureReason) {
    super(1);
    this.injection = failureReason;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    Intrinsics.checkNotNullParameter(it, "it");
    // A null handler has already thrown above. The reason itself is not checked here, so null is
    // passed through as is.
    it.onUrlError(this.injection);
    return Unit.INSTANCE;
  }
}
