/*
 * Takes the same download details as Android's DownloadListener, and adds a result.
 */
package app.webview.callback;

/**
 * Handles a file download started in a web view; returns true when it took the download.
 */
public interface DownloadListener2 {
    boolean onDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
}
