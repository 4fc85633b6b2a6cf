/*
 * Carries an HTTP auth request's handler, host and realm for delivery to URL event handlers.
 * invoke checks that the handler argument and the stored HttpAuthHandler are non-null, then
 * returns Unit without calling either.
 */
package app.web.section;

import android.webkit.HttpAuthHandler;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class HttpAuthAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final HttpAuthHandler handler;
  public final String host;
  public final String realm;

  public HttpAuthAction(HttpAuthHandler httpAuthHandler, String host, String realm) {
    super(1);
    this.handler = httpAuthHandler;
    this.host = host;
    this.realm = realm;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    Intrinsics.checkNotNullParameter(it, "it");
    HttpAuthHandler handler = this.handler;
    // A null auth handler throws only at invoke time. host and realm are not checked.
    Intrinsics.checkNotNullParameter(handler, "handler");
    return Unit.INSTANCE;
  }
}
