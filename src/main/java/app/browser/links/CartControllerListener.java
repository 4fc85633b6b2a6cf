/*
 * Receives cart value callbacks as a CartListener but passes nothing on: both handlers only check
 * that the wrapped CartController is non-null, so a null controller fails at the first callback.
 */
package app.browser.links;

import app.webview.state.CartListener;

import java.util.Objects;

public final class CartControllerListener implements CartListener {
    public final CartController cartController;

    public CartControllerListener(CartController cartController) {
        this.cartController = cartController;
    }

    @Override // app.webview.state.CartListener
    public void onCartValueChanged(int i) {
        Objects.requireNonNull(this.cartController);
    }

    @Override // app.webview.state.CartListener
    public void onFirstCartValue(int i) {
        Objects.requireNonNull(this.cartController);
    }
}
