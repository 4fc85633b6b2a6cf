/*
 * Single-method receiver of one string message.
 */
package app.webview.listener;

/**
 * Receives a message sent from a section, such as a navigation bar button's tag.
 */
public interface StringCallback {
    void onMessage(String message);
}
