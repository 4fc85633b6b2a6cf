/*
 * Contract for watching network connectivity, where listeners receive a ConnectionState. UNKNOWN
 * is declared, but the shown implementations never send it.
 */
package app.webview.state;

import androidx.annotation.NonNull;

public interface ConnectivityMonitor {

    enum ConnectionState {
        UNKNOWN,
        NO_CONNECTION,
        CONNECTED,
    }

    interface ConnectivityListener {
        void onConnectionStateChanged(@NonNull ConnectionState state);
    }

    void addListener(@NonNull ConnectivityListener listener);

    void stop();

}
