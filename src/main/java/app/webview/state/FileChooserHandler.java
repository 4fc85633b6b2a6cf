/*
 * Routes WebView file-chooser and download events to the listeners set on it. A download goes
 * first to the user-defined delegate of the listener's owner view, then to its default delegate.
 * The method reports whether either delegate handled the request. File-chooser requests go to the
 * owner view's requestFileUpload. With no listener set, downloads return false and chooser
 * requests are dropped.
 */
package app.webview.state;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

import app.browser.links.DownloadHost;
import app.browser.links.FileChooserHost;

public final class FileChooserHandler implements WebChromeCallbacks {

    /**
     * Set through setFileChooserListener; it must be a FileChooserHost, the only type the chooser
     * path casts to.
     */
    public FileChooserListener fileChooserListener;
    public DownloadListener fileDownloadListener;

    @Override
    public boolean onDownloadStart(
            @NonNull String url,
            @NonNull String userAgent,
            @NonNull String contentDisposition,
            @NonNull String mimetype,
            long contentLength
    ) {
        if (fileDownloadListener != null) {
            // Only a DownloadHost works; another DownloadListener fails this cast.
            DownloadHost downloadHost = (DownloadHost) fileDownloadListener;
            // the user-defined delegate gets the download first, the default one otherwise
            if (downloadHost.owner.view.getUserDefinedFileDownloadDelegate().onDownload(
                    url,
                    userAgent,
                    contentDisposition,
                    mimetype,
                    contentLength
            ) || downloadHost.owner.view.getDefaultFileDownloadDelegate().onDownload(
                    url,
                    userAgent,
                    contentDisposition,
                    mimetype,
                    contentLength
            )) {
                return true;
            }
        }

        // Returning false tells the caller the download was not handled, either because no
        // listener is set or because neither delegate accepted it.
        return false;
    }

    @Override
    public void onShowFileChooser(
            @NonNull ValueCallback<Uri[]> filePathCallback,
            @NonNull WebChromeClient.FileChooserParams fileChooserParams
    ) {
        // Without a listener, filePathCallback is never invoked here.
        if (fileChooserListener != null) {
            ((FileChooserHost) fileChooserListener).owner.view.requestFileUpload(filePathCallback, fileChooserParams);
        }
    }

    @Override
    public void setFileChooserListener(@NonNull FileChooserListener listener) {
        this.fileChooserListener = listener;
    }

    @Override
    public void setDownloadListener(@NonNull DownloadListener listener) {
        this.fileDownloadListener = listener;
    }
}
