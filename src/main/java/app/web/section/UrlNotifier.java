/*
 * Function that WebPagePresenter.shouldOverrideUrl passes along with its listener list before it
 * routes a URL. invoke checks that the handler and the stored URL are non-null and returns Unit
 * without calling the handler.
 */
package app.web.section;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UrlNotifier extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final String url;

  public UrlNotifier(String url) {
    super(1);
    this.url = url;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    Intrinsics.checkNotNullParameter(it, "it");
    // Throws when invoked for a notifier built with a null URL, even though the constructor
    // accepted it.
    Intrinsics.checkNotNullParameter(this.url, "url");
    return Unit.INSTANCE;
  }
}
