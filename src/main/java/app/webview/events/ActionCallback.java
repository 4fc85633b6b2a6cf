/*
 * Declares one method, taking no arguments and returning nothing, to call when something triggers.
 */
package app.webview.events;

public interface ActionCallback {
    void onTrigger();
}
