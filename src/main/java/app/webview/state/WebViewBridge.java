package app.webview.state;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * In WebViewBridgeImpl, calls made before a handler is set are dropped.
 */
public interface WebViewBridge {

    void sendRequest(@NonNull JsonObject request);

    void callBridge(@NonNull String name);

    void addConfigListener(@NonNull ConfigListener listener);

    void removeConfigListener(@NonNull ConfigListener listener);

}
