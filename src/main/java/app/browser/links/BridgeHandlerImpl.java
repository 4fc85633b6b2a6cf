/*
 * Holds a ConfigLoader and the BridgeSetup that a loaded config is set on; RequestCallbackImpl
 * reaches bridgeSetup through it.
 */
package app.browser.links;

import app.config3.ConfigLoader;
import app.webview.state.BridgeHandler;
import app.webview.state.BridgeSetup;

/**
 * Loads configs through bridge and hands each one loaded to bridgeSetup, which tells the config
 * listeners.
 */
public final class BridgeHandlerImpl implements BridgeHandler {
    public final ConfigLoader bridge;
    public final BridgeSetup bridgeSetup;

    public BridgeHandlerImpl(ConfigLoader bridge, BridgeSetup bridgeSetup) {
        this.bridge = bridge;
        this.bridgeSetup = bridgeSetup;
    }
}
