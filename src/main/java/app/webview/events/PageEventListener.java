/*
 * Page lifecycle callbacks whose defaults do nothing, so implementers override only what they
 * need.
 */
package app.webview.events;

public interface PageEventListener {
    default void onStart() {
    }

    default void onFinish() {
    }

    default void onError() {
    }
}
