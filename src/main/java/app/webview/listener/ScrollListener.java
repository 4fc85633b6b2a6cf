/*
 * Abstract tab callbacks that take the tab index; subclasses must implement both.
 */
package app.webview.listener;

/**
 * Tab bar events: onScrollEnd when another tab is selected, onScrollStart when the current tab is
 * selected again.
 */
public abstract class ScrollListener {
    public abstract void onScrollEnd(int index);

    public abstract void onScrollStart(int index);
}
