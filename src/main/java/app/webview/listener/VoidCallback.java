/*
 * Single-method callback with no arguments and no result.
 */
package app.webview.listener;

/**
 * Told that something happened, with nothing more to say.
 */
public interface VoidCallback {
    void call();
}
