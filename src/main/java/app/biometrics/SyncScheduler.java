/*
 * Contract for the biometric manager: it requests a prompt, sets the result listener, and manages
 * the pending actions that can hold the prompt back. BiometricsManager implements it.
 */
package app.biometrics;

import app.webview.callback.HasPendingAction;

import com.mivario.mobile.framework.biometrics.BiometricsListener;

/**
 * The biometric login manager: asks for authentication and tells its listener about results.
 */
public interface SyncScheduler {
    void requestAuthentication(BiometricsCallback callback);

    void setListener(BiometricsListener listener);

    void addListener(HasPendingAction check);

    void handleLogin();

    void refresh();
}
