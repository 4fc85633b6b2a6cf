/*
 * A single boolean query, so it can be written as a lambda.
 */
package app.webview.callback;

/**
 * Answers whether the action it stands for is enabled.
 */
public interface HasPendingAction {
    boolean isEnabled();
}
