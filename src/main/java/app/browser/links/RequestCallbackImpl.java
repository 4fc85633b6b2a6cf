/*
 * Kotlin function object that takes an AppConfig, sets it on the BridgeSetup held by its
 * BridgeHandlerImpl, and returns Unit.
 */
package app.browser.links;

import app.config.model.AppConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Receives a loaded config, from JSON or from an asset file, and sets it on the bridge.
 */
public final class RequestCallbackImpl extends Lambda<Unit> implements Function1<AppConfig, Unit> {
    public final BridgeHandlerImpl handler;

    public RequestCallbackImpl(BridgeHandlerImpl handler) {
        // 1 is the function's arity, matching Function1.
        super(1);
        this.handler = handler;
    }

    @Override
    public Unit invoke(AppConfig config) {
        handler.bridgeSetup.setConfig(config);
        return Unit.INSTANCE;
    }
}
