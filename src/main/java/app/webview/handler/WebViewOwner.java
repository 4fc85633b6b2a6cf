/*
 * Wraps a single WebViewController, fixed at construction.
 */
package app.webview.handler;

public final class WebViewOwner {

    public final WebViewController controller;

    public WebViewOwner(WebViewController controller) {
        super();
        this.controller = controller;
    }
}
