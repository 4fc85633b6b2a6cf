/*
 * Single-method hook; returning false leaves the url to the section.
 */
package app.webview.callback;

/**
 * Lets the app claim a URL before a web section routes it; true means it was handled.
 */
public interface UrlFilter {
    boolean shouldOverrideUrl(String url);
}
