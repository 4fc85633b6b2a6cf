/*
 * Turns cart messages from page JavaScript into app actions: "addToCart" hands an
 * AddToCartRunnable to the UI thread, while cart edits and checkout record a "checkout_started"
 * flag in "MyPref".
 */
package app.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.login.js.provider.StringSupplier;

import com.mivario.pacsunv3.MainActivity;

public final class CartMessageBridge implements StringSupplier {
    public MainActivity activity;

    public CartMessageBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public String get() {
        return "scriptMessageHandler";
    }

    /**
     * Mode 0 is private; apply updates the in-memory value at once and writes to disk in the
     * background.
     */
    public final void setCheckoutStarted(boolean started) {
        Activity mainActivity = this.activity;
        mainActivity.getSharedPreferences("MyPref", 0).edit().putBoolean("checkout_started", started).apply();
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        // addCart and removeCart fall through to clear the flag, checkout sets it, and unknown
        // messages do nothing; a null message throws NullPointerException from the string switch.
        switch (message) {
            case "addCart":
                break;
            case "addToCart": {
                Activity mainActivity = this.activity;
                mainActivity.runOnUiThread(new AddToCartRunnable(this));
                return;
            }
            case "removeCart":
                break;
            case "checkout":
                setCheckoutStarted(true);
                return;
            default:
                return;
        }
        setCheckoutStarted(false);
    }
}
