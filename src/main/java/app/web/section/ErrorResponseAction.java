/*
 * Function applied to a URL event handler for an error response. invoke checks that the handler
 * and the stored response are non-null and returns Unit without calling the handler.
 */
package app.web.section;

import android.webkit.WebResourceResponse;

import app.webview.events.UrlEventHandler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ErrorResponseAction extends Lambda<Unit> implements Function1<UrlEventHandler, Unit> {
  public final WebResourceResponse errorResponse;

  public ErrorResponseAction(WebResourceResponse webResourceResponse) {
    super(1);
    this.errorResponse = webResourceResponse;
  }

  @Override public Unit invoke(UrlEventHandler urlEventHandler) {
    UrlEventHandler it = urlEventHandler;
    Intrinsics.checkNotNullParameter(it, "it");
    WebResourceResponse response = this.errorResponse;
    // A null response is not rejected at construction. It only throws here, when the action is
    // invoked.
    Intrinsics.checkNotNullParameter(response, "errorResponse");
    return Unit.INSTANCE;
  }
}
