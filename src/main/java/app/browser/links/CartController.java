/*
 * Holds a CartRepository for cart-related listeners, rejecting a null repository at construction
 * with a Kotlin null check.
 */
package app.browser.links;

import app.webview.state.CartRepository;
import kotlin.jvm.internal.Intrinsics;

public final class CartController {
    public final CartRepository cartRepository;

    public CartController(CartRepository cartRepository) {
        Intrinsics.checkNotNullParameter(cartRepository, "cartRepository");
        this.cartRepository = cartRepository;
    }
}
