/*
 * Public side of the bridge: requests a config from JSON or a named file, and manages config
 * listeners.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

public interface WebViewBridge {

    void loadConfig(@NonNull JsonObject json);

    void loadConfigFile(@NonNull String fileName);

    void addConfigListener(@NonNull ConfigListener listener);

    void removeConfigListener(@NonNull ConfigListener listener);

}
