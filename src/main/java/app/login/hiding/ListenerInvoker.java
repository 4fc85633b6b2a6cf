/*
 * Supplies the shared function that LoginInjector passes to forEachSafe to start the waiting
 * listeners when no credentials exist.
 */
package app.login.hiding;

import app.webview.events.PageEventListener;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * One-argument function that calls onStart on the listener it receives and returns Unit.INSTANCE.
 */
public final class ListenerInvoker extends Lambda implements Function1 {
    /**
     * A single stateless instance is reused, so no function object is created per call.
     */
    public static final ListenerInvoker INSTANCE = new ListenerInvoker();

    public ListenerInvoker() {
        super(1);
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        PageEventListener pageEventListener = (PageEventListener) obj;
        Intrinsics.checkNotNullParameter(pageEventListener, "it");
        pageEventListener.onStart();
        return Unit.INSTANCE;
    }
}
