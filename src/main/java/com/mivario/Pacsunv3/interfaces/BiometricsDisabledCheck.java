/*
 * A HasPendingAction whose isEnabled always returns false; getBiometrics in BiometricsInterface
 * registers one with the biometrics manager.
 */
package com.mivario.Pacsunv3.interfaces;

import app.webview.callback.HasPendingAction;

/** Слушатель биометрии, который возвращает false */
public final class BiometricsDisabledCheck implements HasPendingAction {
    @Override
    public final boolean isEnabled() {
        return false;
    }
}
