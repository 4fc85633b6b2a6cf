/*
 * Settings listener that, on each change, copies the core's context and pending action handler
 * into slot 0 of two caller-supplied arrays, so the code holding those arrays can read the latest
 * values.
 */
package push.message;

import android.content.Context;

import app.analytics2.AnalyticsCore;
import app.config.SettingsListener;
import app.display.PendingActionHandler;

public class ContextCaptureListener implements SettingsListener {

    public final Context[] contexts;
    public final PendingActionHandler[] services;

    public ContextCaptureListener(PushMessage instance, Context[] contexts, PendingActionHandler[] services) {
        this.contexts = contexts;
        this.services = services;
    }

    @Override
    public void onChanged(AnalyticsCore core) {
        contexts[0] = core.context;
        services[0] = core.pendingActionHandler;
    }
}
