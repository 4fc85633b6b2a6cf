/*
 * Receives each AppConfig that WebViewBridgeImpl stores, plus the current one when it registers.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.config.model.AppConfig;

public interface ConfigListener {
    void onConfigChanged(@NonNull AppConfig config);
}
