/*
 * Tracks whether the device has a network and drives a PendingActionHandler from it. onAvailable
 * triggers execution only when coming back from disconnected, and onLost cancels scheduled
 * execution only if no network remains. The handler arrives through onChanged; until then,
 * transitions only update the flag.
 */
package app.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import app.analytics2.AnalyticsCore;
import app.config.SettingsListener;
import app.host.main.AnalyticsBridge;
import app.network.DeviceUtils;

public class ConnectivityCallback extends ConnectivityManager.NetworkCallback implements SettingsListener {

    public Context context;
    public PendingActionHandler handler;
    public boolean connected;

    public ConnectivityCallback(Context context) {
        this.context = context;
        this.connected = DeviceUtils.isNetworkAvailable(context);
        AnalyticsBridge.sendEvent(this);
    }

    @Override
    public void onChanged(AnalyticsCore core) {
            this.handler = core.pendingActionHandler;
    }

    @Override
    public void onAvailable(Network network) {

        if (!connected && handler != null)
            handler.triggerExecution();

        connected = true;
    }

    @Override
    public void onLost(Network network) {
        // Another network may still be up when one is lost, so availability is rechecked before
        // the flag is cleared.
        if (!DeviceUtils.isNetworkAvailable(context)) {
            this.connected = false;

            if(handler != null)
                handler.cancelScheduledExecution();
        }
    }
}
