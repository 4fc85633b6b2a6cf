/*
 * Posted to the UI thread on an "addToCart" message; calls reset on section 3, the index deep
 * links use for "Bag".
 */
package app.bridge;

import app.host.main.MainActivity;

public final class AddToCartRunnable implements Runnable {
    public final CartMessageBridge owner;

    public AddToCartRunnable(CartMessageBridge cartMessageBridge) {
        this.owner = cartMessageBridge;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.owner.activity;
        mainActivity.getSections().get(3).reset();
    }
}
