/*
 * A Handler bound to the main looper, plus a map of waiting runnables keyed by campaign
 * identifier.
 */
package app.analytics2.info;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the delayed campaign displays on the main thread. pendingRunnables keeps each waiting
 * display by campaign identifier, so a repeated trigger can cancel it.
 */
public class DelayedHandler extends Handler {

    public final Map<String, Runnable> pendingRunnables = new HashMap<>();

    public DelayedHandler() {
        // Posted runnables run on the main thread, whichever thread built the handler.
        super(Looper.getMainLooper());
    }
}
