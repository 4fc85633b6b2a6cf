/*
 * Handles connectivity broadcasts below API 28. It reads the active network from
 * ConnectivityManager and forwards either CONNECTED or NO_CONNECTION to the tracker's listeners,
 * never UNKNOWN.
 */
package app.webview.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import app.webview.state.ConnectivityMonitor.ConnectionState;
import app.webview.state.ConnectivityMonitorImpl.ConnectivityTracker;

public final class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    public final ConnectivityTracker tracker;

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        // Uses the tracker's context, not the one passed to onReceive.
        ConnectivityManager conMgr = this.tracker.context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = conMgr != null ? conMgr.getActiveNetworkInfo() : null;

        // isConnectedOrConnecting true maps to CONNECTED, so a network that is still connecting
        // counts as connected. False, a null manager or no active network map to NO_CONNECTION.
        Boolean isConnected = info != null ? info.isConnectedOrConnecting() : null;
        ConnectivityMonitor.ConnectionState newState = null;

        if (Boolean.TRUE.equals(isConnected)) {
            newState = ConnectionState.CONNECTED;
        } else if (Boolean.FALSE.equals(isConnected) || isConnected == null) {
            newState = ConnectionState.NO_CONNECTION;
        }

        // Notifies on every broadcast, even when the state equals the last one sent.
        this.tracker.notifyListeners(newState);
    }

    public ConnectivityBroadcastReceiver(@NonNull ConnectivityTracker tracker) {
        super();
        this.tracker = tracker;
    }
}
