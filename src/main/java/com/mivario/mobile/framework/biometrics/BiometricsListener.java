/*
 * A single hook with no arguments: the listener learns only that a result arrived, not what it
 * was.
 */
package com.mivario.mobile.framework.biometrics;

/**
 * Told when a biometric check has a result.
 */
public interface BiometricsListener {
    void onResult();
}
