/*
 * Carries an SSL error and its SslErrorHandler for delivery to URL event handlers. invoke checks
 * that the handler argument, the error and the SSL handler are non-null, then returns Unit without
 * calling proceed or cancel on the SslErrorHandler.
 */
package app.web.section;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SslErrorAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final SslError error;
  public final SslErrorHandler handler;

  public SslErrorAction(SslError sslError, SslErrorHandler sslErrorHandler) {
    super(1);
    this.error = sslError;
    this.handler = sslErrorHandler;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    Intrinsics.checkNotNullParameter(it, "it");
    SslError error = this.error;
    SslErrorHandler handler = this.handler;
    // The error is checked first, so when both fields are null the failure names the error.
    Intrinsics.checkNotNullParameter(error, "error");
    Intrinsics.checkNotNullParameter(handler, "handler");
    return Unit.INSTANCE;
  }
}
