/*
 * Setter side of the bridge: takes the handler used for config loading and the config to store and
 * broadcast.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.config.model.AppConfig;

public interface BridgeSetup {
    void setBridgeHandler(@NonNull BridgeHandler handler);

    void setConfig(@NonNull AppConfig config);
}
