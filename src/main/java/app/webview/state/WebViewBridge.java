package app.webview.state;

import androidx.annotation.NonNull;

/**
 * In WebViewBridgeImpl, calls made before a handler is set are dropped.
 */
public interface WebViewBridge {

    void sendRequest(@NonNull b.g.c.q request);

    void callBridge(@NonNull String name);

    void addConfigListener(@NonNull ConfigListener listener);

    void removeConfigListener(@NonNull ConfigListener listener);

}
