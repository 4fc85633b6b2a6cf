/*
 * Default-network callback that ConnectivityTracker registers on API 28 and later. onAvailable
 * reports CONNECTED and onLost reports NO_CONNECTION to the tracker's listeners.
 */
package app.webview.state;

import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;

import app.webview.state.ConnectivityMonitorImpl.ConnectivityTracker;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    @NonNull
    public final ConnectivityTracker tracker;

    @Override
    public void onAvailable(@NonNull Network network) {
        // Runs on the main-looper Handler given at registration. There is no dedup, so repeated
        // availability events repeat the notification.
        this.tracker.notifyListeners(ConnectivityMonitor.ConnectionState.CONNECTED);
    }

    @Override
    public void onLost(@NonNull Network network) {
        this.tracker.notifyListeners(ConnectivityMonitor.ConnectionState.NO_CONNECTION);
    }

    public NetworkStateCallback(@NonNull ConnectivityTracker tracker) {
        super();
        this.tracker = tracker;
    }
}
