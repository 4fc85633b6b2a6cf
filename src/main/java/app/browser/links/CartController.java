package app.browser.links;

import app.webview.state.CartRepository;

/**
 * Only keeps the repository; it adds no behaviour.
 */
public final class CartController {
    public final CartRepository cartRepository;

    public CartController(CartRepository cartRepository) {
        i.r.c.h_2.e(cartRepository, "cartRepository");
        this.cartRepository = cartRepository;
    }
}
