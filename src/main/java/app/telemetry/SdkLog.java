/*
 * Mutable static holder for the level, starting at 0.
 */
package app.telemetry;

/**
 * The SDK's log level, 0 to 5, taken from the LOG_LEVEL setting when the client starts.
 */
public final class SdkLog {

    public static int level = 0;

    private SdkLog() {
    }
}
