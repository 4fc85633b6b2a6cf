/*
 * A HasPendingAction whose isEnabled always returns true; preventBiometrics in BiometricsInterface
 * registers one with the biometrics manager.
 */
package com.mivario.Pacsunv3.interfaces;

import app.webview.callback.HasPendingAction;

/** Слушатель биометрии, который возвращает true */
public final class BiometricsEnabledCheck implements HasPendingAction {
    @Override
    public final boolean isEnabled() {
        return true;
    }
}
