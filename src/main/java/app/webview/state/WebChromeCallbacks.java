/*
 * Contract for routing WebView file-chooser and download events to host listeners set beforehand.
 */
package app.webview.state;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

public interface WebChromeCallbacks {
    void onShowFileChooser(
            @NonNull ValueCallback<Uri[]> filePathCallback,
            @NonNull WebChromeClient.FileChooserParams fileChooserParams
    );

    void setFileChooserListener(@NonNull FileChooserListener listener);

    void setDownloadListener(@NonNull DownloadListener listener);

    /**
     * Returns true when the download was handled, false otherwise.
     */
    boolean onDownloadStart(
            @NonNull String url,
            @NonNull String userAgent,
            @NonNull String contentDisposition,
            @NonNull String mimetype,
            long contentLength
    );

    /**
     * Marker interfaces with no methods; FileChooserHandler casts them to FileChooserHost and
     * DownloadHost.
     */
    interface FileChooserListener {

    }

    interface DownloadListener {

    }
}
