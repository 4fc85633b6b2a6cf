/*
 * Callbacks from CartRepositoryImpl: onFirstCartValue when the first count arrives, and
 * onCartValueChanged for later counts that differ.
 */
package app.webview.state;

public interface CartListener {
    void onCartValueChanged(int count);

    void onFirstCartValue(int count);
}
