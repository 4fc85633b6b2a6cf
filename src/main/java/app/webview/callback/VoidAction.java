/*
 * Single-method interface, so a lambda or a method reference fits it.
 */
package app.webview.callback;

/**
 * A section page action that takes and returns nothing.
 */
public interface VoidAction {
    void perform();
}
