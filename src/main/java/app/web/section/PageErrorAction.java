/*
 * Carries a failed page's URL and error code for delivery to URL event handlers. invoke checks
 * that the handler and the stored URL are non-null and returns Unit without calling the handler.
 */
package app.web.section;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PageErrorAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final String url;
  public final int errorCode;

  public PageErrorAction(String url, int errorCode) {
    super(1);
    this.url = url;
    this.errorCode = errorCode;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    Intrinsics.checkNotNullParameter(it, "it");
    String url = this.url;
    // A null URL is accepted by the constructor and only throws here, when invoked.
    Intrinsics.checkNotNullParameter(url, "url");
    return Unit.INSTANCE;
  }
}
