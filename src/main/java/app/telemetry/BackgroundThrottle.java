/*
 * Process-wide foreground flag, created lazily as a singleton. Together with the remote settings,
 * it decides whether background network work is held back.
 */
package app.telemetry;

import app.aldabex.client.SdkClient;
import app.config2.ConfigKey;
import app.config2.EventConfig;

/**
 * Foreground/background gate of the SDK. An activity that is started or resumed forces the app
 * into the foreground until it is paused; otherwise the app counts as in the background.
 */
public class BackgroundThrottle {

    /**
     * getInstance is synchronized on the class, so concurrent first calls create a single
     * instance.
     */
    public static volatile BackgroundThrottle instance;

    public static synchronized BackgroundThrottle getInstance() {
        if (instance == null) {
            instance = new BackgroundThrottle();
        }
        return instance;
    }

    /**
     * Starts false, so the app counts as in the background until setForced(true).
     */
    private boolean forced = false;

    public synchronized void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * True while the app is in the background.
     */
    public synchronized boolean isThrottled() {
        return !forced;
    }

    /**
     * True in the background when REDUCE_BACKGROUND_NETWORKING is on: then queued events wait for
     * the foreground instead of being flushed, and connectivity changes queue no active event.
     */
    public boolean shouldThrottle() {
        EventConfig settings = SdkClient.instance.getSettings();
        // With no settings yet, a background app is throttled. Once settings exist, the flag
        // decides.
        return isThrottled() && (settings == null || settings.settings.getBoolean(ConfigKey.REDUCE_BACKGROUND_NETWORKING));
    }
}
