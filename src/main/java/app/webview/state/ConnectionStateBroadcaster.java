/*
 * Function that ConnectivityTracker.notifyListeners passes to forEachSafe with its listener list.
 * It casts its argument to ConnectivityListener and forwards the captured state. The state is
 * fixed at construction, so one instance delivers the same value to every listener it is applied
 * to.
 */
package app.webview.state;

import app.webview.state.ConnectivityMonitor.ConnectionState;
import app.webview.state.ConnectivityMonitor.ConnectivityListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ConnectionStateBroadcaster extends Lambda implements Function1 {
    public final ConnectionState state;

    public ConnectionStateBroadcaster(ConnectionState state) {
        super(1);
        this.state = state;
    }

    @Override
    public Object invoke(Object value) {
        ConnectivityListener it = (ConnectivityListener) value;
        it.onConnectionStateChanged(state);
        return Unit.INSTANCE;
    }
}
