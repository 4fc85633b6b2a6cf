/*
 * Function applied to a URL event handler that forwards the stored URL to onUrlLoad.
 */
package app.web.section;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HandleUrlAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final String url;

  public HandleUrlAction(String url) {
    super(1);
    this.url = url;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    // Only the handler is checked. The stored URL is passed on unchecked, so a null URL reaches
    // onUrlLoad.
    Intrinsics.checkNotNullParameter(it, "it");
    it.onUrlLoad(this.url);
    return Unit.INSTANCE;
  }
}
