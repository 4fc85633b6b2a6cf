package app.webview.events;

import app.webview.failure.FailureReason;

/**
 * Callbacks for url loading events; each one does nothing unless overridden.
 */
public abstract class UrlEventHandler {
    /**
     * The class is abstract but declares no abstract method, so a subclass can override any subset
     * of these hooks.
     */
    public void onUrlLoad(final String url) {
    }

    public void onUrlReady(final String url) {
    }

    /**
     * @param error the error causing the page to fail
     */
    public void onUrlError(final FailureReason error) {
    }

    public void onUrlRedirect(final String url) {
    }

}
