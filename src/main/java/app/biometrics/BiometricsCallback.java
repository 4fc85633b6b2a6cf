/*
 * One-method callback that BiometricsManager calls on a successful prompt, before it notifies its
 * listener.
 */
package app.biometrics;

/**
 * Called once the user has passed the biometric prompt.
 */
public interface BiometricsCallback {
    void onAuthenticated();
}
