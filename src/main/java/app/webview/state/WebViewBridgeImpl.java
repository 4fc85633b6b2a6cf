/*
 * Loads app config through a bridge handler and broadcasts each stored config to listeners. Loads
 * do nothing until setBridgeHandler has been called, and the handler must be a BridgeHandlerImpl.
 * A listener that registers late gets the current config right away.
 */
package app.webview.state;

import androidx.annotation.NonNull;

import app.browser.links.BridgeHandlerImpl;
import app.browser.links.LinkUtilsKt;
import app.browser.links.RequestCallbackImpl;
import app.config.model.AppConfig;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class WebViewBridgeImpl implements WebViewBridge, BridgeSetup {

    public final List<ConfigListener> listeners = new ArrayList<>();
    public BridgeHandler bridgeHandler;
    /**
     * Null until the first setConfig; it is also read to replay the config to late listeners.
     */
    public AppConfig config;

    @Override
    public void loadConfig(JsonObject json) {
        if (bridgeHandler != null) {
            BridgeHandlerImpl handlerImpl = (BridgeHandlerImpl) bridgeHandler;
            // The handler's bridge does the work, with a RequestCallbackImpl around the same
            // handler passed as the callback.
            handlerImpl.bridge.getConfig(json, new RequestCallbackImpl(handlerImpl));
        }
    }

    @Override
    public void loadConfigFile(@NonNull String fileName) {
        if (bridgeHandler != null) {
            BridgeHandlerImpl handlerImpl = (BridgeHandlerImpl) bridgeHandler;
            handlerImpl.bridge.getConfig(fileName, new RequestCallbackImpl(handlerImpl));
        }
    }

    @Override
    public void setBridgeHandler(@NonNull BridgeHandler handler) {
        this.bridgeHandler = handler;
    }

    @Override
    public void setConfig(@NonNull AppConfig config) {
        this.config = config;
        LinkUtilsKt.forEachSafe(listeners, new ConfigNotifier(config));
    }

    @Override
    public void addConfigListener(@NonNull ConfigListener listener) {
        this.listeners.add(listener);

        // Replays the config so a listener added after setConfig does not wait for the next
        // change.
        if (this.config != null) {
            listener.onConfigChanged(config);
        }
    }

    @Override
    public void removeConfigListener(@NonNull ConfigListener listener) {
        // Removes only the first equal entry, so a listener added twice stays registered once.
        this.listeners.remove(listener);
    }
}
