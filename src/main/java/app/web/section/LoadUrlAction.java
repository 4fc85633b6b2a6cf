/*
 * Function applied to a URL event handler that passes the stored URL to onUrlReady.
 */
package app.web.section;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LoadUrlAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final String url;

  public LoadUrlAction(String url) {
    super(1);
    this.url = url;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    // Only the handler is null-checked. The URL goes on unchecked, so null reaches onUrlReady.
    Intrinsics.checkNotNullParameter(it, "it");
    it.onUrlReady(this.url);
    return Unit.INSTANCE;
  }
}
