package app.webview.callback;

/**
 * JS dialogs are shown only while a web view holds one of these as its dialog delegate.
 */
public final class ViewportHolder {
}
