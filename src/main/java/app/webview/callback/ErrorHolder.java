package app.webview.callback;

/**
 * Holder a web section keeps for its progress helper; it carries no state yet.
 */
public final class ErrorHolder {
}
