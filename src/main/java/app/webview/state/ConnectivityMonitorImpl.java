/*
 * Tracks network connectivity and pushes ConnectionState changes to registered listeners. Creating
 * the monitor creates a ConnectivityTracker, which registers with the system at once. On API 28
 * and later it registers a default network callback, and before that a connectivity broadcast
 * receiver. Both paths end in notifyListeners, which hands the shared listener list to
 * forEachSafe. Listeners added after construction get only later changes, with no replay of the
 * current state. stop sends NO_CONNECTION through the same path.
 */
package app.webview.state;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.browser.links.LinkUtilsKt;
import app.webview.state.ConnectivityMonitor.ConnectionState;
import app.webview.state.ConnectivityMonitor.ConnectivityListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import timber.log.Timber;

public final class ConnectivityMonitorImpl implements ConnectivityMonitor {

    /**
     * Owns the context, the listener list and the lazily built system callbacks.
     */
    public final ConnectivityMonitorImpl.ConnectivityTracker tracker;

    @Override
    public void addListener(@NonNull ConnectivityMonitor.ConnectivityListener listener) {
        // Goes straight into the tracker's list, so a listener added twice is notified twice.
        this.tracker.listeners.add(listener);
    }

    // reports the connection as lost to all listeners
    @Override
    public void stop() {
        this.tracker.notifyListeners(ConnectionState.NO_CONNECTION);
    }

    public ConnectivityMonitorImpl(@NonNull Context context) {
        this.tracker = new ConnectivityMonitorImpl.ConnectivityTracker(context);
    }

    public static final class ConnectivityTracker {
        @NonNull
        public final Context context;

        /**
         * Shared by the monitor, the receiver and the network callback, all of which reach it
         * through this tracker.
         */
        public final List<ConnectivityListener> listeners = new ArrayList<>();

        @NonNull
        public final Lazy intentFilter = LazyKt.lazy(ConnectivityIntentFilterFactory.INSTANCE);

        /**
         * Lazy, so only the object for the device's API path is ever created; the other is never
         * built.
         */
        public final Lazy receiver = LazyKt.lazy(new ReceiverFactory());

        public final Lazy networkCallback = LazyKt.lazy(new NetworkCallbackFactory());


        public final void notifyListeners(@NonNull app.webview.state.ConnectivityMonitor.ConnectionState networkStatus) {
            Timber.d("Sharing a new network state " + networkStatus);

            LinkUtilsKt.forEachSafe(this.listeners, new ConnectionStateBroadcaster(networkStatus));
        }

        public ConnectivityTracker(@NonNull Context context) {
            super();
            this.context = context;

            // API 28+ watches the default network; older versions listen for the connectivity broadcast
            if (Build.VERSION.SDK_INT >= 28) {
                // With a null ConnectivityManager nothing is registered, and the only state ever
                // reported comes from stop.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    NetworkStateCallback callback = (NetworkStateCallback) this.networkCallback.getValue();
                    // A main-looper Handler makes the callback run on the main thread, the same
                    // thread that dynamically registered broadcast receivers use by default.
                    Handler handler = new Handler(Looper.getMainLooper());
                    connectivityManager.registerDefaultNetworkCallback(callback, handler);
                }
            } else {
                context.registerReceiver((ConnectivityBroadcastReceiver) this.receiver.getValue(), (IntentFilter) this.intentFilter.getValue());
            }

        }

        final class ReceiverFactory extends Lambda implements Function0 {
            ReceiverFactory() {
                super(0);
            }

            @Override
            public Object invoke() {
                return new ConnectivityBroadcastReceiver(ConnectivityTracker.this);
            }
        }

        final class NetworkCallbackFactory extends Lambda implements Function0 {
            NetworkCallbackFactory() {
                super(0);
            }

            @Override
            public Object invoke() {
                return new NetworkStateCallback(ConnectivityTracker.this);
            }
        }
    }

}
