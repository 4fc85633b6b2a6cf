/*
 * Function passed to forEachSafe along with the listener list. It casts the element it receives to
 * CartListener and reports the first known cart count, so an element of another type throws
 * ClassCastException.
 */
package app.webview.state;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CartFirstValueNotifier extends Lambda implements Function1 {
    public final int count;

    public CartFirstValueNotifier(int count) {
        super(1);
        this.count = count;
    }

    @Override
    public Object invoke(Object value) {
        CartListener it = (CartListener) value;
        it.onFirstCartValue(count);
        return Unit.INSTANCE;
    }
}
